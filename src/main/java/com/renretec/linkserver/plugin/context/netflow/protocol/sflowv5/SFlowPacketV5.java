package com.renretec.linkserver.plugin.context.netflow.protocol.sflowv5;

import com.renretec.linkserver.plugin.context.netflow.FlowParsingException;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.processors.FlowSequenceProcessor;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;
import com.renretec.linkserver.plugin.context.netflow.protocol.Stream;

import java.util.ArrayList;
import java.util.Date;

/**
 * The Class SFlowPacketV5.
 * 
 */
public class SFlowPacketV5 extends FlowPacket
{
	/** The Constant HEADER_SIZE. */
	public static final int HEADER_SIZE = 24;

	/** The Constant FLOW_SAMPLE. */
	public static final int FLOW_SAMPLE = 1;

	/** The Constant COUNTER_SAMPLE. */
	public static final int COUNTER_SAMPLE = 2;

	/**
	 * Instantiates a new SFlow packet v5.
	 * 
	 * @param routerIpString the router ip
	 * @param packetData the packet data
	 * @param len the len
	 * @throws FlowParsingException the flow parsing exception
	 */
	public SFlowPacketV5(String routerIpString, byte[] packetData, int len) throws FlowParsingException
	{
		// Marks packets of this class with the fixed version 0x69, which is passed on to each
		// FlowV5 as its parser id.
		this.version = 0x69;
		this.timeStamp = new Date(System.currentTimeMillis());

		if (len < HEADER_SIZE)
			throw new FlowParsingException("sFlow v5 error: incomplete header");

		this.routerIp = routerIpString;

		// Starts at byte 4 of the datagram, the agent address type. An IPv6 agent address (type 2)
		// takes 16 bytes, otherwise 4; the sub agent id follows it, then the sequence number.
		Stream stream = new Stream(packetData, 4);

		int agentAddressType = stream.readInt();
		stream.skipBytes(agentAddressType == 2 ? 16 : 4);

		stream.readInt();

		sequence = stream.readInt();
		sysUptime = stream.readInt();

		count = stream.readInt();

                // Every sample needs at least 8 bytes for its type and length, so a count above
                // the remaining bytes divided by 8 cannot fit. A zero count is rejected too.
                if (count<=0 || count > (len - stream.getOffset()) / 8)
                {
                        throw new  FlowParsingException("sFlow v5 error: corrupted packet. wrong count: "+count);
                }
                
		// Sequence tracking is registered before any sample is parsed, so even a packet that fails
		// later is counted.
		FlowSequenceProcessor.get().registration(routerIpString, sequence, 1);

		flows = new ArrayList<>();

		for (int t = 0; t < count; t++)
		{

			int sampleType = stream.readInt();
			int sampleLen = stream.readInt();

			// A sample may not claim more bytes than remain in the datagram.
			if (sampleLen < 0 || sampleLen > len - stream.getOffset())
			{
				throw new FlowParsingException("sFlow v5 error: corrupted packet. wrong sample length: " + sampleLen);
			}

			// Saves where this sample ends, so loadOffset can jump there whatever the flow records
			// consumed.
			stream.saveOffset(stream.getOffset() + sampleLen);

			switch (sampleType)
			{
				case FLOW_SAMPLE:
					stream.readInt(); // sequence
					stream.readInt(); // source id
					int samplingRate = stream.readInt();
					stream.readInt(); // sample pool
					stream.readInt(); // drops
					int inputInterface = stream.readInt();
					int outputInterface = stream.readInt();
					int flowsCount = stream.readInt();

					// Same bound as for the sample count: each flow record needs at least its
					// 8-byte tag and length.
					if (flowsCount < 0 || flowsCount > (len - stream.getOffset()) / 8)
					{
						throw new FlowParsingException("sFlow v5 error: corrupted packet. wrong flows count: " + flowsCount);
					}

					for (int i = 0; i < flowsCount; i++)
					{
						try
						{
							FlowV5 f = new FlowV5(routerIp, stream, version);

							// Records without both addresses, such as non-Ethernet headers, are
							// dropped.
							if (f.getSrcAddr() == null || f.getDstAddr() == null)
							{
								continue;
							}

							// Scales one sampled packet and its frame length by the sampling rate.
							// For example, a 1500-byte frame at rate 512 gives 768000 bytes and
							// 512 packets.
							f.setInBytes(f.getInBytes() * samplingRate);
							f.setInPackets(f.getInPackets() * samplingRate);
							f.setInIf(inputInterface);
							// An output interface with the top bit set is not stored as an
							// interface index.
							if ((outputInterface & 0x80000000) == 0)
								f.setOutIf(outputInterface);

							this.flows.add(f);
						}
						catch (FlowParsingException ex)
						{
                                                        // A bad record only loses itself; the loop
                                                        // continues. The stream position after a failure is
                                                        // undefined until loadOffset restores it.
                                                        NetFlowContextPlugin.LOGGER.debug(ex.getMessage(), ex);
						}
					}

					stream.loadOffset();
					break;

				case COUNTER_SAMPLE:
					stream.skipBytes(sampleLen);
					break;

				default:
					stream.skipBytes(sampleLen);
			}
		}
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}
}
