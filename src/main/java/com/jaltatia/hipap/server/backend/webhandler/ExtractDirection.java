package com.jaltatia.hipap.server.backend.webhandler;

/**
 * Resolves a REQUEST name to its Direction. Throwing for an unknown name makes the dispatcher
 * reply 400.
 */
public interface ExtractDirection {
    /**
     * This function is used to generate a instance of actual Direction;
     */
    public Direction getDirection(String name);
}
