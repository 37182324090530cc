/*
 * Names the BlockPacketCollection table and its three columns at positions 1 to 3. IFID is also a
 * column name in BWCOLLECTEDDATA and BWMONITORALERTS, where it sits at 2.
 */
package com.adventnet.oputils;

public final class BLOCKPACKETCOLLECTION{

	private BLOCKPACKETCOLLECTION(){ }
	public static final String TABLE="BlockPacketCollection";
	public static final String IFID="IFID";
	public static final int IFID_IDX=1;
	public static final String BLOCK_UNICASTPACKETS="BLOCK_UNICASTPACKETS";
	public static final int BLOCK_UNICASTPACKETS_IDX=2;
	public static final String BLOCK_BROADCOSTPACKETS="BLOCK_BROADCOSTPACKETS";
	public static final int BLOCK_BROADCOSTPACKETS_IDX=3;
}
