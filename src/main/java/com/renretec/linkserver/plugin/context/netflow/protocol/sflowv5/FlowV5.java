package com.renretec.linkserver.plugin.context.netflow.protocol.sflowv5;

import com.renretec.linkserver.plugin.context.netflow.CountryResolver;
import com.renretec.linkserver.plugin.context.netflow.FlowParsingException;
import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;
import com.renretec.linkserver.plugin.context.netflow.protocol.Stream;

/**
 * The Class FlowV5.
 * 
 */
public class FlowV5 extends Flow
{
	/** The Constant SFLFLOW_HEADER. */
	public static final int SFLFLOW_HEADER = 1;

	/** The Constant SFLFLOW_ETHERNET. */
	public static final int SFLFLOW_ETHERNET = 2;

	/** The Constant SFLFLOW_IPV4. */
	public static final int SFLFLOW_IPV4 = 3;

	/** The Constant SFLFLOW_IPV6. */
	public static final int SFLFLOW_IPV6 = 4;

	/** The Constant SFLFLOW_EX_SWITCH. */
	public static final int SFLFLOW_EX_SWITCH = 1001;

	/** The Constant SFLFLOW_EX_ROUTER. */
	public static final int SFLFLOW_EX_ROUTER = 1002;

	/** The Constant SFLFLOW_EX_GATEWAY. */
	public static final int SFLFLOW_EX_GATEWAY = 1003;

	/** The Constant SFLFLOW_EX_USER. */
	public static final int SFLFLOW_EX_USER = 1004;

	/** The Constant SFLFLOW_EX_URL. */
	public static final int SFLFLOW_EX_URL = 1005;

	/** The Constant SFLFLOW_EX_MPLS. */
	public static final int SFLFLOW_EX_MPLS = 1006;

	/** The Constant SFLFLOW_EX_NAT. */
	public static final int SFLFLOW_EX_NAT = 1007;

	/** The Constant SFLFLOW_EX_MPLS_TUNNEL. */
	public static final int SFLFLOW_EX_MPLS_TUNNEL = 1008;

	/** The Constant SFLFLOW_EX_MPLS_VC. */
	public static final int SFLFLOW_EX_MPLS_VC = 1009;

	/** The Constant SFLFLOW_EX_MPLS_FTN. */
	public static final int SFLFLOW_EX_MPLS_FTN = 1010;

	/** The Constant SFLFLOW_EX_MPLS_LDP_FEC. */
	public static final int SFLFLOW_EX_MPLS_LDP_FEC = 1011;

	/** The Constant SFLFLOW_EX_VLAN_TUNNEL. */
	public static final int SFLFLOW_EX_VLAN_TUNNEL = 1012;

	/** The Constant SFLFLOW_EX_80211_PAYLOAD. */
	public static final int SFLFLOW_EX_80211_PAYLOAD = 1013;

	/** The Constant SFLFLOW_EX_80211_RX. */
	public static final int SFLFLOW_EX_80211_RX = 1014;

	/** The Constant SFLFLOW_EX_80211_TX. */
	public static final int SFLFLOW_EX_80211_TX = 1015;

	/** The Constant SFLFLOW_EX_AGGREGATION. */
	public static final int SFLFLOW_EX_AGGREGATION = 1016;

	/** The Constant SFLFLOW_EX_SOCKET4. */
	public static final int SFLFLOW_EX_SOCKET4 = 2100;

	/** The Constant SFLFLOW_EX_SOCKET6. */
	public static final int SFLFLOW_EX_SOCKET6 = 2101;

	/** The Constant SFLFLOW_EX_PROXYSOCKET4. */
	public static final int SFLFLOW_EX_PROXYSOCKET4 = 2102;

	/** The Constant SFLFLOW_EX_PROXYSOCKET6. */
	public static final int SFLFLOW_EX_PROXYSOCKET6 = 2103;

	/** The Constant SFLFLOW_MEMCACHE. */
	public static final int SFLFLOW_MEMCACHE = 2200;

	/** The Constant SFLFLOW_HTTP. */
	public static final int SFLFLOW_HTTP = 2201;

	/** The Constant SFLFLOW_APP. */
	public static final int SFLFLOW_APP = 2202;

	/** The Constant SFLFLOW_APP_CTXT. */
	public static final int SFLFLOW_APP_CTXT = 2203;

	/** The Constant SFLFLOW_APP_ACTOR_INIT. */
	public static final int SFLFLOW_APP_ACTOR_INIT = 2204;

	/** The Constant SFLFLOW_APP_ACTOR_TGT. */
	public static final int SFLFLOW_APP_ACTOR_TGT = 2205;

	/** The Constant SFLFLOW_HTTP2. */
	public static final int SFLFLOW_HTTP2 = 2206;

	/**
	 * Header protocol value in a flow sample header record for which the frame is decoded as
	 * Ethernet; any other value leaves addresses unset.
	 */
	private static final int ETHERNET_ISO8023        = 0x0001;

	/**
	 * Instantiates a new flow v5.
	 * 
	 * @param RouterIP the router ip
	 * @param stream the packet io data.
	 * @param parserId the parser id
	 * @throws FlowParsingException the flow parsing exception
	 */
	public FlowV5(String RouterIP, Stream stream, int parserId) throws FlowParsingException
	{
		super(RouterIP, stream, parserId);

		// Each flow record starts with a tag and a length; the next record starts after that
		// length, whatever part of the body the decoder below reads or rejects.
		int tag = stream.readInt();
		int length = stream.readInt();
		int end = stream.getOffset() + length;

		try
		{
			switch (tag)
			{
				case SFLFLOW_HEADER:
					readFlowSample_header(stream);
					// Country lookups run only after the header is decoded; for a frame that is not
					// Ethernet, srcAddr and dstAddr may still be null here.
					srcCountryId = CountryResolver.get().getCountryId(srcAddr);
					dstCountryId = CountryResolver.get().getCountryId(dstAddr);
					break;

				// Any tag other than the raw packet header is rejected, and the caller catches this
				// per record and moves on.
				default:
					String errMsg = "Tag not support: " + tag;
					throw new FlowParsingException(errMsg);
			}
		}
		finally
		{
			stream.skipBytes(Math.max(0, end - stream.getOffset()));
		}
	}

	/**
	 * Reads the raw packet header record: protocol, original frame length, stripped byte count,
	 * then the sampled header bytes. The frame length counts as one packet; the caller scales both
	 * by the sampling rate.
	 */
	private void readFlowSample_header(Stream stream) throws FlowParsingException
	{

		int headerProtocol = stream.readInt();
		int frameLen = stream.readInt();
		inBytes = frameLen;
		inPackets = 1;
		int payloadRemoved = stream.readInt();

		// The third field counts the bytes stripped from the frame before sampling; the sampled
		// header bytes follow their own length, so the link layer decode starts after it.
		stream.readInt(); // header length

		switch (headerProtocol)
		{
			case ETHERNET_ISO8023:
				decodeLinkLayer(stream);
				break;

			default:
				// other header protocols are not decoded
				break;
		}
	}

	/**
	 * Decodes an Ethernet header (two 6-byte MACs and a 2-byte EtherType) and hands off to the
	 * IPv4 or ARP decoder; other EtherTypes throw.
	 */
	private void decodeLinkLayer(Stream stream) throws FlowParsingException
	{
		// skip destination and source MAC addresses
		stream.skipBytes(12);

		int typeIp = stream.readShort();

		switch (typeIp)
		{
			case 0x0800: // IP TYPE
			{ // IP Version
				// The first IPv4 byte holds the version in the high nibble and the header length
				// in 32-bit words in the low nibble.
				int ver = stream.readByte();

				if (ver >> 4 != 4)
				{
					throw new FlowParsingException("Error IP Version (not 4)");
				}

				// A header length below 5 words (20 bytes) is not a valid IPv4 header.
				if ((ver & 0x0F) < 5)
				{
					throw new FlowParsingException("Type not IP");
				}

				// Rewinds the byte just peeked so that myIpv4Hdr reads the header from its first
				// byte.
				stream.back(1);
				decodeIpV4(stream);
				break;
			}
			case 0x0806: // ARP
				decodeARP(stream);
				break;
			default:
				throw new FlowParsingException("Type IP: 0x" + Integer.toHexString(typeIp) + " not supported");
		}
	}

	/**
	 * Расшифровка ARP-пакета
	 */
	public void decodeARP(Stream stream) throws FlowParsingException
	{
		final int AR_PROTOCOL_IP = 0x0800;

		stream.readShort();                  // HW type
		int protocolType = stream.readShort();  // Protocol type
		int hardwareSize = stream.readByte();   // HW size
		int protocolSize = stream.readByte();   // Protocol size
		stream.readShort();                  // OP code

		if (protocolType != AR_PROTOCOL_IP)
		{
			throw new FlowParsingException("Not supported protocol type for ARP request: " + protocolType);
		}

		if (protocolSize != 4) // 4 байта в IP-адресе
		{
			throw new FlowParsingException("Not supported protocol size for ARP request: " + protocolSize);
		}

		// A negative size would make the skips below move backwards.
		if (hardwareSize < 0)
		{
			throw new FlowParsingException("Not supported hardware size for ARP request: " + hardwareSize);
		}

		// Ethernet MAC sender
		stream.skipBytes(hardwareSize);

		// IP sender
		srcAddr = stream.readIpv4Addr();

		// Ethernet MAC receiver
		stream.skipBytes(hardwareSize);

		// IP receiver
		dstAddr = stream.readIpv4Addr();
	}

	/**
	 * Fixed 20-byte IPv4 header. Options beyond 20 bytes are not skipped, so layer 4 parsing
	 * assumes headerLen is 20.
	 */
	private class myIpv4Hdr
	{
		int version;
		int headerLen;
		int tos;
		int tot_len;
		int id;
		int frag_off;
		int ttl;
		int protocol;
		int check;

		String srcAddr;
		String dstAddr;

		public myIpv4Hdr(Stream stream) throws FlowParsingException
		{
			int b = stream.readByte();
			version = b >> 4;
			// Converts the length from 32-bit words to bytes, for example 5 words becomes 20
			// bytes.
			headerLen = (b & 0x0F) * 4;
			tos = stream.readByte();
			tot_len = stream.readShort();
			id = stream.readShort();
			frag_off = stream.readShort();
			ttl = stream.readByte();
			protocol = stream.readByte();

			check = stream.readShort();
			srcAddr = stream.readIpv4Addr();
			dstAddr = stream.readIpv4Addr();
		}
	}

	/**
	 * Reads only the type and code bytes of an ICMP header; no ports are set for ICMP.
	 */
	private class myIcmpHdr
	{
		int type;
		int code;

		public myIcmpHdr(Stream stream) throws FlowParsingException
		{
			type = stream.readByte();
			code = stream.readByte();
		}
	}

	/**
	 * 8-byte UDP header; only the ports are used.
	 */
	private class myUdpHdr
	{
		int uh_sport;
		int uh_dport;
		int uh_ulen;
		int uh_sum;

		public myUdpHdr(Stream stream) throws FlowParsingException
		{
			uh_sport = stream.readShort();
			uh_dport = stream.readShort();
			uh_ulen = stream.readShort();
			uh_sum = stream.readShort();

		}
	}

	/**
	 * 20-byte TCP header without options; only the ports are used.
	 */
	private class myTcpHdr
	{
		int th_sport;
		int th_dport;
		int th_seq;
		int th_ack;
		int th_off_and_unused;
		int th_flags;
		int th_win;
		int th_sum;
		int th_urp;

		public myTcpHdr(Stream stream) throws FlowParsingException
		{
			th_sport = stream.readShort();
			th_dport = stream.readShort();
			th_seq = stream.readInt();
			th_ack = stream.readInt();
			th_off_and_unused = stream.readByte();
			th_flags = stream.readByte();
			th_win = stream.readShort();
			th_sum = stream.readShort();
			th_urp = stream.readShort();
		}
	}

	private void decodeIpV4(Stream stream) throws FlowParsingException
	{
		myIpv4Hdr ipHdr = new myIpv4Hdr(stream);
		srcAddr = ipHdr.srcAddr;
		dstAddr = ipHdr.dstAddr;
		protocol = ipHdr.protocol;
		// The low 13 bits hold the fragment offset; the top 3 bits are flags and are masked off.
		int ip_fragmentOffset = ipHdr.frag_off & 0x1FFF;

		if (ip_fragmentOffset > 0)
		{ // Only First Fragment Packet has Application Layer Protocol Headers
			return;
		}

		decodeIPLayer4(stream);
	}

	/**
	 * Reads the transport header for the protocol and sets the ports. For GRE it replaces the
	 * addresses with the inner IPv4 pair that follows the 4-byte GRE header and the first 12 bytes
	 * of the inner IPv4 header. Other protocols throw.
	 */
	private void decodeIPLayer4(Stream stream) throws FlowParsingException
	{
		switch (protocol)
		{
			case 1: // ICMP
				new myIcmpHdr(stream);
				break;
			case 6: // TCP
				myTcpHdr tcp = new myTcpHdr(stream);
				srcPort = tcp.th_sport;
				dstPort = tcp.th_dport;
				break;
			case 17: // UDP
				myUdpHdr udp = new myUdpHdr(stream);
				srcPort = udp.uh_sport;
				dstPort = udp.uh_dport;
				break;

			case 47: // GRE
				stream.skipBytes(4);  // GRE header
				stream.skipBytes(12); // inner IPv4 header up to the addresses
				srcAddr = stream.readIpv4Addr();
				dstAddr = stream.readIpv4Addr();
				break;
			default:
				String errMsg = "Not support parsing protocol: " + protocol;
				throw new FlowParsingException(errMsg);
		}
	}
}
