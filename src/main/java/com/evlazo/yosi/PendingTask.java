package com.evlazo.yosi;

/**
 * Has no members, so instances carry no state.
 */
public class PendingTask {
}
