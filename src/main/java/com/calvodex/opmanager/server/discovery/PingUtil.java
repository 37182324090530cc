package com.calvodex.opmanager.server.discovery;

/**
 * Counters and 16-bit field helpers shared by the ICMP echo senders: every Ping gets its own
 * identifier, and every request a sequence number of its own, both wrapping within 16 bits.
 */
public class PingUtil
{
    private static final PingUtil INSTANCE = new PingUtil();
    private static final int MAX_16BIT = 0xFFFF;

    /**
     * The counter starts from the low 16 bits of the process id. The first identifier handed out
     * is one above it.
     */
    private int identifierCounter = (int) (ProcessHandle.current().pid() & MAX_16BIT);
    private int sequenceCounter = 0;

    private PingUtil()
    {
    }

    public static PingUtil getInstance()
    {
        return INSTANCE;
    }

    public synchronized int getIdentifierCounter()
    {
        identifierCounter = (identifierCounter + 1) & MAX_16BIT;
        return identifierCounter;
    }

    /**
     * Reserves count consecutive sequence numbers and returns the first; the block never runs past
     * the 16-bit limit, so start+count-1 is still a valid sequence number.
     */
    public synchronized int getSequenceCounter(int count)
    {
        // The block restarts at 0 when it would pass 65535. Example: counter 65530 with count 10
        // gives 0. With count 5 it gives 65530, and the last number is 65534.
        if (sequenceCounter + count > MAX_16BIT)
        {
            sequenceCounter = 0;
        }
        int start = sequenceCounter;
        sequenceCounter += count;
        return start;
    }

    /**
     * Writes the low 16 bits of value at offset, most significant byte first.
     */
    public void intToOctets(int value, byte[] data, int offset)
    {
        data[offset] = (byte) ((value >> 8) & 0xFF);
        data[offset + 1] = (byte) (value & 0xFF);
    }

    /**
     * Reads the unsigned 16-bit value at offset, most significant byte first.
     */
    public int OctetsToInt(byte[] data, int offset)
    {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
