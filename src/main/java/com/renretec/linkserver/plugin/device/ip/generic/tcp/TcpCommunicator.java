/*
 * Performs one TCP request against a fixed address, port and timeout: open a socket, optionally
 * write a payload, read until end of stream or timeout, then report the outcome as a monitoring
 * result table. Each step starts its own stage in a shared StagedResult. The read is skipped once
 * an earlier stage has failed, and the final table reports either the read time or the first
 * stage's error. Reader, writer and socket are closed after every request.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.Arrays;

public class TcpCommunicator
{

    /**
     * Size in characters of both the read buffer and the BufferedReader buffer.
     */
    public static final int SERVICE_DATA_BUFFER_SIZE = 50000;

    
    String address;
    
    int port;
    
    long timeout;

    public TcpCommunicator(String addressString, int portInt, long timeoutLong)
    {
        address = addressString;
        port = portInt;
        timeout = timeoutLong;
    }
    
    public DataTable sendDataAndGetResponseAsDataTable(Data dataToSend) throws DeviceException
    {
        StagedResult result = new StagedResult();
        Socket socket = null;
        TcpSendingStage writingStage = null;
        TcpReadingStage readingStage = null;
 
        try
        {
            socket = prepare(result);
            // Sending happens only for a non-empty payload. Without one, the exchange just reads
            // whatever the server sends after connecting.
            boolean haveData = dataToSend != null && (dataToSend.getData() != null && dataToSend.getData().length > 0);

            if (haveData)
            {

                // If prepare failed, the socket is null. The resulting exception is caught inside
                // send and recorded in the sending stage.
                writingStage = send(socket, dataToSend, result);
            }

            // Only the read phase is timed; connection and send time are excluded.
            long startTime = System.currentTimeMillis();
            readingStage = read(socket, haveData, result);
            
            long endTime = System.currentTimeMillis();
            long requestTime = endTime - startTime;
            
            return buildResponseDataTable(result, readingStage, requestTime);
        }
        catch (Exception ex)
        {
            IpHostDeviceDriver.LOGGER.error("Exception while monitoring TCP service at " + address + " : " + port, ex);
            // Any unexpected exception, for example from building the table, makes the result null
            // instead of a table.
            return null;
        }
        finally
        {
            // Runs on every path. If clean throws, its DeviceException replaces the value being
            // returned.
            clean(socket, writingStage, readingStage);
        }
    }

    private void clean(Socket socket, TcpSendingStage writingStage, TcpReadingStage readingStage) throws DeviceException
    {
        try
        {
            if (writingStage != null) close(writingStage.getWriter());
            
            if (readingStage != null) close(readingStage.getReader());
            
            if (socket != null) socket.close();
            
        }
        catch (Exception ex)
        {
            IpHostDeviceDriver.LOGGER.debug("Failed to clean socket resources for TCP service at " + address + " : " + port, ex);
            throw new DeviceException(ex);
        }
    }

    public DataTable buildResponseDataTable(StagedResult result, TcpReadingStage readingStage, long requestTime)
    {
        DataTable dt = new DataTable(GenericTcpService.VFT_MONITORING_RESULT);

        DataRecord dr = dt.addRecord();

        // When nothing was read, the reply field holds the localized "no reply" text instead of an
        // empty string.
        dr.setValue(GenericTcpService.VF_SETTINGS_REPLY, readingStage.getContentOrNoReplyMessage());

        dr.setValue("successful", result.isOk());
        
        // A refused connection, for example, yields successful=false and the exception message
        // from prepare in the error field, and the time is left unset.
        if (result.isOk()) dr.setValue("time", (int)requestTime);
        else dr.setValue("error", result.getErrorMessage());
        
        return dt;
    }
    

    public Socket prepare(StagedResult result)
    {
        Socket socket = null;
        // The stage is started before the attempt, so a connect failure is recorded in it and the
        // socket is returned as null.
        result.startStage();
        try
        {
            socket = SocketHelper.createSocket(address, port, timeout);
        }
        catch (Exception ex)
        {
            IpHostDeviceDriver.LOGGER.debug("Exception while preparing socket for TCP service at " + address + " : " + port, ex);
            
            result.addErrorMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
        return socket;
    }

    public TcpSendingStage send(Socket socket, Data data, StagedResult result)
    {
        TcpSendingStage sendingStage = new TcpSendingStage();

        result.startStage(sendingStage);

        try
        {

            socket.getOutputStream().write(data.getData());
            socket.getOutputStream().flush();
        }
        catch (Exception ex)
        {
            result.addErrorMessage(
                    "Send error: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        }
        
        return sendingStage;
    }

    public TcpReadingStage read(Socket socket, boolean answerExpected, StagedResult result)
    {
        TcpReadingStage readingStage = new TcpReadingStage();
        // The stage is registered before the check, so it always appears in the result even when
        // reading is skipped.
        result.startStage(readingStage);
        
        if (!result.isOk()) return readingStage;
        
        try
        {
            boolean received = readAnswer(socket, result, readingStage);
            
            // Empty input fails the stage only when a payload was sent. A silent server with no
            // payload still counts as successful.
            if (!received && answerExpected) readingStage.setFailed();
            
        }
        catch (Exception ex)
        {
            result.addErrorMessage("Read error: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        }

        return readingStage;
    }
    
    
    /**
     * Reads chunks until end of stream. A read timeout ends the loop without error and keeps what
     * was read. For example, if a server sends 10 characters and closes, the first read returns
     * 10, the next returns -1, and true is returned.
     */
    public boolean readAnswer(Socket socket, StagedResult result, TcpReadingStage readingStage)
    {
        boolean received = false;
        try
        {
            char[] buf = new char[SERVICE_DATA_BUFFER_SIZE];
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), SERVICE_DATA_BUFFER_SIZE);
            
            // Registered before reading so clean can close it even if reading then fails.
            readingStage.setReader(reader);
            
            for (;;)
            {
                int count = reader.read(buf);
                
                if (count == -1) break;
                
                received = true;
                
                // Copies only the count characters actually filled, because the buffer is reused
                // between reads.
                readingStage.addContent(new String(Arrays.copyOf(buf, count)));
            }
            
        }
        catch (SocketTimeoutException ex)
        {
            // A read timeout ends the reply; what was received so far is kept
        }
        catch (Exception ex)
        {
            // Other read failures are recorded in the current stage, which is the reading stage,
            // using the localized message pattern.
            result.addErrorMessage(MessageFormat.format(Lres.get().getString("readError"), (ex.getMessage() != null ? ex.getMessage() : ex.toString())));
        }
        return received;
    }

    public void close(Closeable aClosable)
    {
        // Null is ignored, and close failures are only logged so cleanup can go on.
        if (aClosable == null) return;

        try
        {
            aClosable.close();
        }
        catch (Exception ex)
        {
            IpHostDeviceDriver.LOGGER.debug("Failed to clean socket resources for TCP service at " + address + " : " + port,
                    ex);
        }
    }

}
