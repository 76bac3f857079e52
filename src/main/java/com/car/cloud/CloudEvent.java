package com.car.cloud;

/** A cloud event handed to CarCallback.onBoundsChanged; no caller reads a field of it. */
public class CloudEvent {
}
