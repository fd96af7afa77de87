/*
 * Reads SSIPackets from a BarCodeConnection on a background thread and passes each to a caller
 * through one synchronized slot. The reader posts a result, then waits until getPacket clears the
 * slot or stopThread runs.
 */
package com.dorretix.bcscanner;

import java.io.IOException;

class ReaderThread
        extends Thread
{
    private boolean on = true;
    private BarCodeConnection connection = null;
    private SSIPacket readerPacket = null;

    public ReaderThread(BarCodeConnection inConnection)
    {
        connection = inConnection;
    }

    public void run()
    {
        while (on)
        {
            SSIPacket packet = null;
            try
            {
                packet = connection.read();
                // Only a successful read ends the loop; after an IOException a null is posted and
                // reading retries once woken.
                on = false;
            } catch (IOException e)
            {
            }
            synchronized  (this)
            {
                readerPacket = packet;
                notifyAll();

                try
                {
                    wait();
                } catch (InterruptedException e)
                {
                    System.err.println(e);
                    System.err.println("run failed the wait()");
                }
            }
        }
    }

    public synchronized void stopThread()
    {
        on = false;
        notifyAll();
    }

    public synchronized SSIPacket getPacket(int timeout)
    {
        if (readerPacket == null)
        {
            try
            {
                // Waits once, so null may come back on timeout or after stopThread; a timeout of 0
                // waits until notified.
                wait(timeout);
            } catch (InterruptedException e)
            {
                System.err.println(e);
                System.err.println("Wait in Get Packet Failed");
            }
        }

        SSIPacket returnPacket = readerPacket;
        readerPacket = null;
        // Wakes the reader waiting in run.
        notifyAll();

        return returnPacket;
    }

}
