/*
 * A CRC32 with nothing added; TdpPacket computes its checksum with CRC32 directly.
 */
package com.jaltatia.hipap.server.tdp;

import java.util.zip.CRC32;

@SuppressWarnings("serial")
public class TdpChecksum extends CRC32
{
}
