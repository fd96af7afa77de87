/*
 * Turns the stored message list into display rows. A New row comes first with value -1, and each
 * other row's value is the index of its entry in appData.aMessages, which is what
 * MessageItem.sendMessage expects as msgID.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;

import java.util.Vector;

public class MessageListHandler extends DataHandler {
    public MessageListHandler(IApplication app) {
        super(app);
    }

    /**
     * The value of each EcListItem is the array index of the message details.
     * @return Vector of formatted message listItems
     */
    public Vector getMessageList() {
        Vector vMessages = new Vector();

        // Add new message item
        vMessages.addElement(new EcListItem(" -- New -- ", -1, null));


        if (appData.aMessages != null) {
             for (int i = 0; i < appData.aMessages.length; i++) {
                if (appData.aMessages[i].length() > 0) {
                    String[] messageItemDetails = EcUtil.sSplit(appData.aMessages[i],"|");

                    // Entries with status X in field 1 are left out. They keep their array index,
                    // so row values can skip numbers.
                    if (messageItemDetails[1].equalsIgnoreCase("X")) continue;

                    // Get the maximum text chars to display
                    int subCharCount = 20;
                    // Row text is capped at 40 characters on Android and 20 elsewhere.
                    switch (app.getPlatform()) {
                        case IApplication.ANDROID :
                            subCharCount = 40;
                            break;
                        case IApplication.MIDP :
                            subCharCount = 20;
                            break;
                        default :
                            break;
                    }

                    // Format text message to display
                    String sMsgText = messageItemDetails[3];
                    if (sMsgText.length() > subCharCount) {
                        // Example: a 50-character text on Android becomes its first 37 characters
                        // plus "...", exactly 40 characters.
                        sMsgText = sMsgText.substring(0, subCharCount - 3) + "...";
                    }

                    // A row reads as the upper-cased status, then field 2, then the possibly
                    // shortened text.
                    String sMessageItem = messageItemDetails[1].toUpperCase()
                                            + " "
                                            + messageItemDetails[2]
                                            + " "
                                            + sMsgText;
                    vMessages.addElement(new EcListItem(sMessageItem, i, null));
                }
            }
        }

        return vMessages;
    }
}
