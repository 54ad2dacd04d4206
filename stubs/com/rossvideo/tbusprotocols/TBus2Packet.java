// Replacement of the outside packet library's class of the same name, which no registry serves.
package com.rossvideo.tbusprotocols;

/**
 * Base class of bus packets.
 */
public class TBus2Packet {
}
