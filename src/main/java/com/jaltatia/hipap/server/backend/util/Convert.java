package com.jaltatia.hipap.server.backend.util;

/**
 * The hex and address helpers of the tdp package, under the name this package uses.
 */
public class Convert extends com.jaltatia.hipap.server.tdp.Convert {
}
