/*
 * Polls the server for messages on a background timer and merges new text messages with the stored
 * history in appData.aMessages. It keeps running counts of new jobs and texts for alerts, and it
 * queues outgoing messages that fail to send. No polling happens until start runs, and stop
 * cancels the timer so that start can make a new one. Text that sendMessage cannot deliver is
 * appended to appData.sMessagesToSend. The next poll sends that text with its request and trims it
 * on success, and both sides lock appData while touching that queue.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;

import java.util.Timer;
import java.util.TimerTask;

public class MessageItem  {
    private IApplication app;
    private java.util.Timer pollTimer;
    /**
     * These are running totals across polls and are reset only by clearNewItems. pollMessages adds
     * each poll's counts under a lock on this object.
     */
    private int nNewJobs = 0;
    private int nNewText = 0;
    private int nUnreadText = 0;

    public boolean bNewItems = false;
    /**
     * Only the first poll counts the N and U entries already in the stored list. Later polls count
     * only what the server returns.
     */
    public boolean bFirstPoll = true;
    public boolean bMessageStatusChanged = false;

    public MessageItem(IApplication app) {
        this.app = app;
    }

    public void start() {
        if (pollTimer == null) {
            pollTimer = new java.util.Timer();
            TimerTask updateTask = new TimerTask() {
                public void run() {
                    pollMessages();
                }
            };

            // The parameter is in seconds. The first poll runs after 5 seconds and then repeats
            // every max(30 s, parameter), so a setting of 10 still polls every 30 s.
            long pollTime = ParameterSet.getInt(ParameterSet.MessagesPollInterval) * 1000;
            // Ensure every thirty seconds or greater is the interval
            pollTimer.schedule(updateTask, 5000L, java.lang.Math.max(30000L, pollTime));
        }
    }

    public void stop() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        // A cancelled Timer cannot be reused, so the field is cleared and isRunning reports false
        // until start builds a new one.
        pollTimer = null;
    }

    public boolean isRunning() {
        return pollTimer != null;
    }

    void pollMessages() {
        ApplicationData appData = app.getData();
        appData.checkSuspend("MessageItem.getMessages()");

        // If we are in SUSPEND or NOT logged on, do nothing
        if ((appData.InSuspend == 0) && (appData.UserGUID.length() > 0)) {

            int lastMessageId = 0;
            int nNew = 0;
            int nUnread = 0;
            // These are per-poll counts. This local nNewJobs is added to the field of the same
            // name at the end.
            int nNewJobs = 0;

            // Take the last message id from the first entry of the internal list
            if (app.getData().aMessages != null) {
                for (int cnt = 0; cnt < appData.aMessages.length; cnt++) {
                    String[] messageDetails = EcUtil.sSplit(appData.aMessages[cnt],"|");
                    // Field 0 of entry 0 is sent as the last seen message ID. An empty or
                    // non-numeric value sends 0.
                    if (cnt == 0 && messageDetails[0].length() > 0) {
                        try { lastMessageId = Integer.parseInt(messageDetails[0]); }
                        catch (NumberFormatException ex) { lastMessageId = 0; }
                    }
                    // Count the number of new and unread messages from internal list
                    // Skip if it is past the first poll
                    if (!bFirstPoll) {
                        // After the first poll, the loop stops right after reading entry 0.
                        break;
                    }
                    if (messageDetails[1].equals("N")) {
                        nNew++;
                    } else if (messageDetails[1].equals("U")) {
                        nUnread++;
                    }
                }
            }

            // Sent request to get any new messages
            String sMsg = "";
            try {
                if (appData.UserGUID.length() > 0) {
                    String sRequest = "getmessagesq" + "|" + appData.UserGUID + "|"
                            + appData.DriverID + "|" + lastMessageId;

                    // This is a snapshot of the queue at send time, because the queue may grow
                    // while the request is in flight.
                    String retryMsgs = new String(appData.sMessagesToSend);
                    if (retryMsgs.trim().length() > 0) {
                        // The request format is getmessagesq|GUID|DriverID|lastId, followed by the
                        // queued messages when any are waiting.
                        sRequest += "|" + retryMsgs.trim();
                    }
                    HttpResult result = app.getDevice().sendHttp(appData.URL, sRequest);
                    if (result.httpOK(true)) {
                        sMsg = result.response;
                        // Remove the sent messages from list in memory

                        if (retryMsgs.length() > 0) {
                            // Only the snapshot that was actually sent is removed. If the queue is
                            // unchanged it is emptied; otherwise the sent text is cut out where it
                            // is found, and anything added since is kept.
                            synchronized (appData) {
                                // First check if the list is exactly what was sent
                                if (retryMsgs.equals(appData.sMessagesToSend)) {
                                    appData.sMessagesToSend = "";
                                }
                                else {
                                    int loc = appData.sMessagesToSend.indexOf(retryMsgs);
                                    if (loc == 0) {
                                        // First in the list.  Handle a case where the list was modified.
                                        int loc2 = java.lang.Math.min(retryMsgs.length(), appData.sMessagesToSend.length());
                                        // Example: "A" was sent and the queue is now "A|B". The
                                        // first 1 character is dropped, leaving "|B".
                                        appData.sMessagesToSend = appData.sMessagesToSend.substring(loc2);
                                    } else if (loc > 0) {
                                        // Non-first in the list.  Handle a case where the list was modified.
                                        loc = java.lang.Math.min(loc, appData.sMessagesToSend.length());
                                        String sNewMessageList = appData.sMessagesToSend.substring(0, loc);
                                        if ((loc + retryMsgs.length())< appData.sMessagesToSend.length()) {
                                            sNewMessageList += appData.sMessagesToSend.substring(loc + retryMsgs.length());
                                        }
                                        appData.sMessagesToSend = sNewMessageList;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The flag is cleared even when the request failed, so stored entries are counted only
            // once for this object.
            bFirstPoll = false;

            // Response returned
            String result = "";
            if (sMsg.length() > 0) {
                String[] messages = EcUtil.sSplit(sMsg,"~");
                for (int msgCnt = 0 ; msgCnt < messages.length ; msgCnt++) {
                    if (messages[msgCnt].length() > 0) {
                        String[] msgTypes = EcUtil.sSplit(messages[msgCnt],"|");
                        int iMsgType = -1;
                        if (msgTypes.length > 4) {
                            // Field 4 is the message type. A missing or non-numeric value counts
                            // as -1, and the entry is dropped.
                            try { iMsgType = Integer.parseInt(msgTypes[4]); }
                            catch (NumberFormatException ex) { iMsgType = -1; }
                        }
                        // Type 2 entries are texts: they are counted by status and kept. Type 5
                        // entries only add to the new-job count and are not stored.
                        if (iMsgType == 2) {
                            // Count the new and unread messages from server
                            if (msgTypes[1].equals("N")) {
                                nNew++;
                            } else if (msgTypes[1].equals("U")) {
                                nUnread++;
                            }

                            if (result.length() > 0)
                                result += "~";
                            result += messages[msgCnt];
                        }
                        else if (iMsgType == 5) {
                            nNewJobs++;
                        }
                    }
                }
                sMsg = result;
            }


            // Static Messages to add to the returned messages
            String sMessageItem = "";

            // Add history
            if (lastMessageId > 0)  {
                for (int cnt = 0; cnt < appData.aMessages.length; cnt++) {
                    if (appData.aMessages[cnt].length() > 0) {
                        if (sMessageItem.length() > 0)
                            sMessageItem += "~";
                        sMessageItem += appData.aMessages[cnt];
                    }
                }
            }

            // Add the history to the returned items
            if (sMessageItem.length() > 0) {
                if (sMsg.length() > 0) {
                    sMsg +=  "~" ;
                }
                sMsg += sMessageItem;
            }

            // Clear and Rebuild the string array
            appData.aMessages = null;
            if (sMsg.length() >= 0)
                appData.aMessages = EcUtil.sSplit(sMsg, "~");

            // Update the new/unread message counters
            // Once New or Unread messages are turned on, they should stay on.
            synchronized (this) {
                this.nNewText +=  nNew;
                this.nUnreadText +=  nUnread;
                this.nNewJobs += nNewJobs;
                // bNewItems stays true once set, until ackNewItems or clearNewItems clears it.
                // Unread texts alone never set it.
                bNewItems = bNewItems || nNew > 0 || nNewJobs > 0;
            }

            if (bNewItems) {
                appData.checkShowMessageAlert();
            }
        } // If suspended or not logged in, do nothing.
    }

    /**
     * Builds lines such as "1 New Job\n2 New Texts\n". Unread counts are not shown, and an empty
     * string means nothing is new.
     */
    public String getAlertText() {
        String sMessageAlert = "";
        if (nNewJobs > 0) {
            int msgCount = nNewJobs;
            sMessageAlert += msgCount + " New " + ((msgCount == 1) ? "Job" : "Jobs") + "\n";
        }
        if (nNewText > 0) {
            int msgCount = nNewText;
            sMessageAlert += msgCount + " New " + ((msgCount == 1) ? "Text" : "Texts") + "\n";
        }

        return sMessageAlert;
    }

    /**
     * Clears only the flag and leaves the counts, so haveNewItems can still report true.
     */
    public void ackNewItems() {
        bNewItems = false;
    }
    
    public synchronized void clearNewItems() {
        bNewItems = false;
        nNewJobs = 0;
        nNewText = 0;
        nUnreadText = 0;
    }
    
    public boolean haveNewJobs() {
    	return nNewJobs > 0;
    }
    
    public boolean haveNewTexts() {
    	return nNewText > 0;
    }
    
    public boolean haveNewItems() {
    	return (nNewJobs > 0 || nNewText > 0);
    }
    
    public void sendMessage(String sMessage) {
        sendMessage(sMessage, -1);
    }
    
    public void sendMessage(String sMessage, int msgID) {
        if (sMessage != null && sMessage.trim().length() > 0) {
            ApplicationData appData = app.getData();
            boolean bMessageSent = false;

            // Send the message now and if this fails queue it.
            String sMsg = "mobilemessage" + "|" + EcUtil.MobileEncode(sMessage);
            // msgID is an index into aMessages, not a server ID. A value of -1 or one out of range
            // means a fresh message; otherwise field 0 of that entry is attached after "!".
            if (0 <= msgID && msgID < appData.aMessages.length) {
                // This is a reply to a message.  Add the message ID.
                String[] msgSplit = EcUtil.sSplit(appData.aMessages[msgID],"|");
                if (msgSplit.length > 3) {
                    sMsg += "!" + msgSplit[0];		// msgID
                }
            }

            try {
                // The direct send is updatedata|GUID|mobilemessage|encoded text. Any failed
                // response or exception leaves bMessageSent false.
                String sRequest = "updatedata" + "|" + appData.UserGUID + "|" + sMsg;
                HttpResult httpResult = app.getDevice().sendHttp(appData.URL, sRequest);
                if (httpResult.httpOK()) {
                    bMessageSent = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // If still not sent queue it up for later processing.
            if (!bMessageSent) {
                synchronized (appData) {
                    // Queued messages are joined with "|" and go out as the tail of the next
                    // getmessagesq request.
                    if (appData.sMessagesToSend.length() > 0)   {
                        appData.sMessagesToSend += "|";
                    }
                    appData.sMessagesToSend +=  sMsg;
                }
            }
        }
    }
}
