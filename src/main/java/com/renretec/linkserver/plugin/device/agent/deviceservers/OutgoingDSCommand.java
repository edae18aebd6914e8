/*
 * Builds a device-server command as text bytes in the inherited buffer and sends it by UDP
 * unicast, by UDP broadcast or over a ByteChannel, either plain or wrapped for inband transport.
 * The command is assembled in a fixed order: the code, then parameters joined by the parameters
 * separator, then an optional ID after the ID separator. The codeSet, paramsAdded and idAdded
 * flags make setCode and addParam keep that order. The synchronous senders first write the command
 * and then read the channel in BLOCK_LENGTH chunks. They pick out the bytes between a start marker
 * and an end marker as the reply body, or throw SocketTimeoutException once the overall timeout
 * has passed.
 */
package com.renretec.linkserver.plugin.device.agent.deviceservers;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.LinkedList;
import java.util.List;

public class OutgoingDSCommand extends DeviceServerCommand {

    /**
     * Size of the receive buffer for UDP replies and of each channel read; a datagram longer than
     * this is cut to its first 1024 bytes by DatagramSocket.receive.
     */
    private static final int BLOCK_LENGTH = 1024;

    /**
     * True once any parameter text is in the buffer; addParam uses it to write a separator before
     * every parameter but the first.
     */
    protected boolean paramsAdded;
    /**
     * Set once the code is written; setCode refuses a second code and addParam refuses to run
     * before one exists.
     */
    protected boolean codeSet = false;
    /**
     * Set when a copied incoming command kept its ID, after which setCode and addParam throw, so
     * nothing is appended after the ID.
     */
    protected boolean idAdded = false;

    /**
     * Starts empty, so setCode must be called before any addParam.
     */
    public OutgoingDSCommand() {
        super();
        paramsAdded = false;
    }

    /**
     * The type becomes the code, so a later setCode throws IllegalStateException.
     */
    public OutgoingDSCommand(String type) {
        super();
        write(type.getBytes(), 0, type.getBytes().length);
        codeSet = true;
        paramsAdded = false;
    }

    /**
     * Type and data are written back to back with no separator; because data counts as parameters,
     * a later addParam puts a separator before its own text.
     */
    public OutgoingDSCommand(String type, String data) {
        super();
        write(type.getBytes(), 0, type.getBytes().length);
        write(data.getBytes(), 0, data.getBytes().length);
        codeSet = true;
        paramsAdded = true;
    }

    /**
     * Copies the incoming command's raw bytes, then sets the flags from its parsed code, ID and
     * parameter count; with removeId the ID text is stripped first, so further parameters may
     * still be added.
     */
    public OutgoingDSCommand(IncomingDSCommand cmd, boolean removeId) {
        super();
        write(cmd.toByteArray(), 0, cmd.size());
        if (removeId) {
            removeId();
        } else {
            idAdded = cmd.getId() != null;
        }
        codeSet = cmd.getCode() != null;
        paramsAdded = cmd.getNumberOfParameters() > 0;
    }

    public OutgoingDSCommand(IncomingDSCommand cmd) {
        this(cmd, false);
    }

    /**
     * Sends a single datagram and returns the still-open socket, with SO_TIMEOUT already set, so
     * the caller can receive replies on the same local port and must close it; Long.intValue keeps
     * only the low 32 bits of the timeout.
     */
    public DatagramSocket sendViaUdpWithoutReply(String address, int port, long timeout) throws IOException {
        DatagramSocket ds = null;
        try {
            Log.COMMANDS_DS.debug("Sending command '" + toString() + "' via UDP to " + address + ":" + port + ", timeout " + timeout + " milliseconds");

            DatagramPacket dp = new DatagramPacket(toByteArray(), 0, toByteArray().length, InetAddress.getByName(address), port);
            ds = new DatagramSocket();

            ds.setSoTimeout(new Long(timeout).intValue());
            ds.send(dp);
        } catch (IOException ex) {
            Log.COMMANDS_DS.debug("Error sending command via UDP: ", ex);
            throw ex;
        }

        return ds;
    }

    /**
     * Waits for exactly one datagram; receive throws SocketTimeoutException if none arrives within
     * the timeout.
     */
    public IncomingDSCommand sendViaUdpSync(String address, int port, long timeout) throws IOException, SyntaxErrorException {

        DatagramSocket ds = sendViaUdpWithoutReply(address, port, timeout);

        byte[] buffer = new byte[BLOCK_LENGTH];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        ds.receive(packet);
        ds.close();

        // Only the first getLength bytes of the buffer belong to this datagram, and they are
        // decoded with the platform default charset.
        String answer = new String(packet.getData(), 0, packet.getLength());
        IncomingDSCommand cmd = new IncomingDSCommand(answer);
        // The sender's address and port are kept so the caller can tell which device answered.
        cmd.setSenderAddress(packet.getAddress());
        cmd.setSenderPort(packet.getPort());
        Log.COMMANDS_DS.debug("Received command '" + cmd.toString() + "' via UDP from " + packet.getAddress().getHostAddress());

        return cmd;
    }

    /**
     * Collects replies from any number of devices until the overall timeout; the per-receive
     * socket timeout is a fraction of it so the loop can check the deadline, e.g. a divider of 3
     * turns a 3000 ms timeout into 1000 ms receives.
     */
    public List<IncomingDSCommand> sendViaUdpBroadcast(int port, long timeout) throws IOException, SyntaxErrorException {

        List<IncomingDSCommand> replies = new LinkedList<IncomingDSCommand>();

        // The socket is closed once the loop ends.
        DatagramSocket ds = sendViaUdpWithoutReply(BROADCAST_IP, port, timeout / TIMEOUT_DIVIDER_FOR_BATCH_SENDS);

        // One buffer serves every packet, which works because each reply is copied into a String
        // before the next receive.
        byte[] buffer = new byte[BLOCK_LENGTH];

        long startTime = System.currentTimeMillis();
        long curTime = System.currentTimeMillis();

        try {
            // The deadline is checked only between receives, so the loop can run past it by up to
            // one socket timeout.
            while (curTime - startTime < timeout) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                try {
                    ds.receive(packet);

                    String answer = new String(packet.getData(), 0, packet.getLength());
                    IncomingDSCommand cmd = new IncomingDSCommand(answer);
                    cmd.setSenderAddress(packet.getAddress());
                    cmd.setSenderPort(packet.getPort());
                    replies.add(cmd);

                    Log.COMMANDS_DS.debug("Received answer to UDP broadcast command '" + cmd.toString() + "' from " + packet.getAddress());

                } catch (SocketTimeoutException ex) {
                    // No reply within the socket timeout, keep waiting until the overall timeout expires
                }

                curTime = System.currentTimeMillis();
            }
        } finally {
            ds.close();
        }

        return replies;
    }

    /**
     * Runs a full broadcast round retries times, each on a new socket with the whole timeout;
     * replies are appended without merging duplicates, so a device answering every round appears
     * once per round, and retries of zero or less sends nothing.
     */
    public List<IncomingDSCommand> sendViaUdpBroadcast(int port, long timeout, int retries) throws IOException, SyntaxErrorException {
        List<IncomingDSCommand> replies = new LinkedList<IncomingDSCommand>();
        for (int i = 0; i < retries; i++) {
            replies.addAll(sendViaUdpBroadcast(port, timeout));
        }
        return replies;
    }

    /**
     * readingCommand and command live outside the read loop, so a reply split across several reads
     * is still put together.
     */
    public IncomingDSCommand sendSync(ByteChannel ch, long timeout) throws DisconnectionException, IOException, InterruptedException, SyntaxErrorException {
        boolean readingCommand = false;

        send(ch);

        try {
            ByteArrayOutputStream command = null;

            long startTime = System.currentTimeMillis();
            long curTime = System.currentTimeMillis();

            while (curTime - startTime < timeout) {
                // A read that returns no bytes leaves the flipped buffer empty, so that pass only
                // re-checks the deadline.
                ByteBuffer buffer = ByteBuffer.allocate(BLOCK_LENGTH);

                buffer.clear();

                ch.read(buffer);

                buffer.flip();

                // After flip, remaining() equals the bytes just read, and the freshly allocated
                // buffer starts at array offset 0, so index i in array() matches the data read.
                for (int i = 0; i < buffer.remaining(); i++) {

                    // A start char always opens a fresh body, throwing away any partly collected
                    // one.
                    if ((buffer.array()[i] & 0xff) == START_CHAR) {
                        Log.COMMANDS_DS.debug("Received command start char - starting command");
                        readingCommand = true;
                        command = new ByteArrayOutputStream();
                    } else {
                        if (readingCommand && (buffer.array()[i] & 0xff) != START_CHAR && (buffer.array()[i] & 0xff) != END_CHAR) {
                            command.write(buffer.array()[i]);
                        }
                    }

                    // Returns at the first end char after a start, e.g. bytes noise, start, "A",
                    // end give body "A"; bytes before the start and any left in this read after
                    // the end are dropped.
                    if ((buffer.array()[i] == END_CHAR) && readingCommand) {
                        readingCommand = false;
                        Log.COMMANDS_DS.debug("Received command: '" + command + "'");

                        return new IncomingDSCommand(command);
                    }
                }

                curTime = System.currentTimeMillis();
            }

            // Thrown when no complete reply arrived in time; the catch below logs it and rethrows
            // it unchanged.
            throw new SocketTimeoutException("Timeout");
        } catch (IOException ex) {

            // Read failures and the timeout above are both logged at error level and rethrown as
            // the same exception.
            Log.COMMANDS_DS.error("Error receiving reply to command: ", ex);
            throw ex;
        }
    }

    public boolean isParamsAdded() {
        return paramsAdded;
    }

    /**
     * Writes the code directly into the buffer; it must come before any parameter or ID, and the
     * method returns this for chaining.
     */
    public OutgoingDSCommand setCode(String type) {
        if (idAdded) {
            throw new IllegalStateException("Command ID is already set");
        }

        if (codeSet) {
            throw new IllegalStateException("Command code is already set");
        }

        write(type.getBytes(), 0, type.getBytes().length);
        codeSet = true;

        return this;
    }

    /**
     * For example, setCode("S"), addParam("a"), addParam("b") gives "S", "a", separator, "b"; the
     * first parameter follows the code with no separator.
     */
    public OutgoingDSCommand addParam(String s) {

        if (idAdded) {
            throw new IllegalStateException("Can't add parameter to command: command ID is already set");
        }

        if (!codeSet) {
            throw new IllegalStateException("Can't add parameter to command: command type was not set yet");
        }

        checkParameter(s);

        if (paramsAdded) {
            write(DS_COMMAND_PARAMETERS_SEPARATOR.getBytes(), 0, DS_COMMAND_PARAMETERS_SEPARATOR.getBytes().length);
        }
        write(s.getBytes(), 0, s.getBytes().length);
        paramsAdded = true;

        return this;
    }

    /**
     * A null ID leaves the command unchanged; otherwise the ID separator and the ID are appended.
     */
    public OutgoingDSCommand addId(String id) {

        if (id == null) {
            return this;
        }

        write(DS_COMMAND_ID_SEPARATOR.getBytes(), 0, DS_COMMAND_ID_SEPARATOR.getBytes().length);
        write(id.getBytes(), 0, id.getBytes().length);

        return this;
    }

    protected String header() {
        // The header is the single start char.
        return Character.toString((char) START_CHAR);
    }

    protected String footer() {
        // The footer is the end char followed by END_CHAR2.
        return Character.toString((char) END_CHAR) + Character.toString((char) END_CHAR2);
    }

    /**
     * Returns a new command holding the inband start char, the start char, this command's bytes
     * and the end char, and leaves this command unchanged.
     */
    protected OutgoingDSCommand encapsulateForInband() {
        OutgoingDSCommand enc = new OutgoingDSCommand();
        enc.write(INBAND_COMMAND_START_CHAR);
        enc.write(START_CHAR);
        enc.write(toByteArray(), 0, size());
        enc.write(END_CHAR);
        return enc;
    }

    public boolean isCodeSet() {
        return codeSet;
    }

    /**
     * Rejects parameter text that would break the framing or parameter splitting on the receiving
     * side.
     */
    protected void checkParameter(String s) {

        if (s.indexOf(DS_COMMAND_PARAMETERS_SEPARATOR) != -1) {
            throw new IllegalArgumentException("Command parameter contains parameters separator char");
        }

        if (s.indexOf((char) START_CHAR) != -1) {
            throw new IllegalArgumentException("Command parameter contains command start char");
        }

        if (s.indexOf((char) END_CHAR) != -1) {
            throw new IllegalArgumentException("Command parameter contains command end char");
        }
    }

    /**
     * Writes the wrapped bytes at the buffer's position and returns how many were written;
     * ByteBuffer.put throws BufferOverflowException if buf has too little room.
     */
    public synchronized int sendInband(ByteBuffer buf) {
        Log.COMMANDS_DS.debug("Sending inband command to byte buffer: " + toString());

        OutgoingDSCommand enc = encapsulateForInband();
        buf.put(enc.toByteArray());

        return enc.size();
    }

    /**
     * Same wrapping as the ByteBuffer form, written to the stream; returns the byte count.
     */
    public synchronized int sendInband(ByteArrayOutputStream s) throws IOException {
        Log.COMMANDS_DS.debug("Sending inband command to byte array output stream: " + toString());

        OutgoingDSCommand enc = encapsulateForInband();
        s.write(enc.toByteArray());

        return enc.size();
    }

    public synchronized void sendInband(ByteChannel ch) throws DisconnectionException, IOException {

        try {

            Log.COMMANDS_DS.debug("Sending inband command: " + toString());

            OutgoingDSCommand enc = encapsulateForInband();
            enc.send(ch, false);

        } catch (IOException ex) {

            Log.COMMANDS_DS.error("Error sending inband command: ", ex);
            throw ex;

        }
    }

    /**
     * Sends inband, then reads until an inband reply body is complete; unlike sendSync, read
     * failures are not logged here before they propagate.
     */
    public IncomingDSCommand sendInbandSync(ByteChannel ch, long timeout) throws DisconnectionException, IOException, SyntaxErrorException, InterruptedException {
        boolean prevCharWasInbandStart = false;
        boolean readingInbandCommand = false;

        sendInband(ch);

        ByteArrayOutputStream inband = null;

        long startTime = System.currentTimeMillis();
        long curTime = System.currentTimeMillis();

        while (curTime - startTime < timeout) {
            ByteBuffer buffer = ByteBuffer.allocate(BLOCK_LENGTH);

            buffer.clear();

            ch.read(buffer);

            buffer.flip();

            for (int i = 0; i < buffer.remaining(); i++) {

                // A doubled 0xFF is an escaped data byte rather than an inband command start
                if ((buffer.array()[i] & 0xff) == INBAND_COMMAND_START_CHAR) {
                    // The first inband start byte opens a fresh body and a second one right after
                    // closes it again; a third opens a new one.
                    if (prevCharWasInbandStart) {
                        readingInbandCommand = false;
                        prevCharWasInbandStart = false;
                    } else {
                        readingInbandCommand = true;
                        prevCharWasInbandStart = true;
                        inband = new ByteArrayOutputStream();
                    }
                } else {

                    // START_CHAR and END_CHAR are left out of the body, e.g. inband start, start
                    // char, "A", end char gives body "A".
                    if (readingInbandCommand && (buffer.array()[i] & 0xff) != START_CHAR && (buffer.array()[i] & 0xff) != END_CHAR) {
                        inband.write(buffer.array()[i]);
                    }

                    // Any other byte breaks a pair of inband start bytes.
                    prevCharWasInbandStart = false;
                }

                // As in sendSync, returns at the first end char while reading and drops the rest
                // of this read.
                if ((buffer.array()[i] == END_CHAR) && readingInbandCommand) {
                    readingInbandCommand = false;
                    Log.COMMANDS_DS.debug("Received inband command: '" + inband + "'");

                    return new IncomingDSCommand(inband);
                }
            }

            curTime = System.currentTimeMillis();
        }

        // Unlike sendSync, the timeout is thrown straight to the caller without logging.
        throw new SocketTimeoutException("Timeout");
    }

    /**
     * Splits the content on the ID separator (limit -1 keeps empty parts), rewrites the buffer
     * with the part before it and returns the part after it, or null when there is none; e.g.
     * "Gx", separator, "42" leaves "Gx" and returns "42", and any text after a second separator is
     * lost.
     */
    public String removeId() {
        String[] dataid = getContent().split(DS_COMMAND_ID_SEPARATOR_REGEX, -1);
        reset();
        write(dataid[0].getBytes(), 0, dataid[0].getBytes().length);
        idAdded = false;
        if (dataid.length > 1) {
            return new String(dataid[1].getBytes(), 0, dataid[1].getBytes().length);
        } else {
            return null;
        }
    }
}
