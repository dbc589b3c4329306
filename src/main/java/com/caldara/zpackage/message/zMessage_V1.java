/*
 * Carries batches of text messages between a client and a server as a request/response package
 * pair. The client stores its outgoing array in the request holder and later reads the reply from
 * the response holder. The server reads the request holder and fills the response holder. Both
 * holders use the same stream layout: an int count, then for each message an int id, UTF receiver,
 * UTF sender, int reply id, UTF date text and UTF body. The holders are handed to the zPackage
 * base through zGetRequestPackage and zGetResponsePackage.
 */
package com.caldara.zpackage.message;

import com.caldara.zpackage.base.zPackage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 消息包解析
 */
public class zMessage_V1 extends zPackage {
    public static  final String NAME = "Message_V1";
    /**
     * Created once per instance and reused, so each set call replaces the array that the next
     * serialization writes.
     */
    private final sResponse msResponse;
    /**
     * Holds what the client sends; server code reads it back through zServerGetMessage after
     * deserialization.
     */
    private final sRequest msRequest;
    public zMessage_V1()
    {
        msResponse = new sResponse();
        msRequest = new sRequest();
    }
    @Override
    public String zGetPackageName() {
        return NAME;
    }

    @Override
    public zRequest zGetRequestPackage() {
        return msRequest;
    }

    @Override
    public zResponse zGetResponsePackage() {
        return msResponse;
    }

    /**
     * 在客户端使用，设置发送消息
     */
    public void zClientSetMessage(zMessage msg)
    {
        // Wraps the single message in a one-element array so single and batch sends share the same
        // request path.
        zMessage[] msgs = new zMessage[1];
        msgs[0] = msg;
        zClientSetMessage(msgs);
    }

    /**
     * 在客户端使用 , 设置批量发送消息
     */
    public void zClientSetMessage(zMessage[] msgs)
    {
        // Stores the caller's array reference rather than a copy, so later edits to that array
        // change what is serialized.
        msRequest.mItems = msgs;
    }

    /**
     * 在客户端使用，获取返回的消息
     */
    public zMessage[] zClientGetMessage()
    {
        // Null until a response with a positive count has been read; a count of zero or less also
        // leaves null here.
        return msResponse.mItems;
    }

    /**
     * 在服务器使用
     */
    public void zServerSetMessage(zMessage[] msgs)
    {
        msResponse.mItems = msgs;
    }

    /**
     *
     * 在服务器使用,获取客户端请的短信
     */
    public zMessage[] zServerGetMessage()
    {
        return msRequest.mItems;
    }

    /**
     * 短信类
     */
    public static class zMessage implements Serializable
    {
        private static final long serialVersionUID = 7540544370552153660L;
        public final int zId; //消息ID
        public final String zReceiver;  //接收方
        public final String zSender;    //发送方
        public final int zReplyId;      //回复消息ID
        /**
         * Kept as formatted text instead of a Date, so milliseconds are dropped and zGetSendDate
         * returns the time truncated to the whole second.
         */
        private final String zDate;    //[yyyy-MM-dd HH:mm:ss]
        public final String zMessage;

        /**
         *
         * @param id 消息ID
         * @param receiver 接收人
         * @param sender 发送人
         * @param reId 回复ID
         * @param date 日期
         * @param message 消息内容
         */
        public zMessage(int id,String receiver, String sender,int reId,Date date,String message)
        {
            zId = id;
            // Null strings become empty strings, so writeUTF in the serializers always gets a
            // non-null value.
            zReceiver = (receiver == null)?"":receiver;
            zSender = (sender == null)?"":sender;
            zReplyId = reId;
            SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A null date is replaced by the current time at construction, so every message has a
            // date string.
            zDate = tempDate.format((date == null)?new Date():date);
            zMessage = (message == null)?"":message;
        }

        /**
         * 取消息日期
         */
        public Date zGetSendDate()
        {
            SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                // Parses with the same pattern used by the constructor, in the default time zone
                // on both sides.
                date = tempDate.parse(zDate);
            } catch (ParseException e) {
                // On a parse failure the stack trace is printed and null is returned to the
                // caller.
                e.printStackTrace();
            }
            return date;
        }
    }

    /**
     * 发送部分
     */
   final class sRequest extends zRequest
    {
        /**
         * Volatile so an array set on one thread is seen by the thread that serializes it.
         */
        private volatile zMessage[] mItems = null;
        /**
         * Reads records in exactly the order zSerialize writes them; changing either side alone
         * breaks the format.
         */
        @Override
        public boolean zDeserialize(DataInputStream instream) {
            try {
                int cnt = instream.readInt();
                if( cnt <= 0)
                {
                    // A count of zero or less is read as "no messages", matching zSerialize, which
                    // writes 0 for a null array.
                    mItems = null;
                }
                else
                {
                    mItems = new zMessage[cnt];
                    for(int i =0;i < cnt;i++)
                    {
                        int id = instream.readInt();
                        String receiver = instream.readUTF();
                        String sender = instream.readUTF();
                        int reid = instream.readInt();
                        String date = instream.readUTF();
                        SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dat;
                        // A date string that does not match the pattern falls back to the current
                        // time instead of dropping the record.
                        try {
                            dat = tempDate.parse(date);
                        } catch (ParseException e) {
                            dat = new Date();
                            e.printStackTrace();
                        }
                        String message = instream.readUTF();
                        // The constructor formats the parsed Date again, so the stored text is
                        // normalised to the pattern.
                        mItems[i] = new zMessage(id,receiver,sender,reid,dat,message);
                    }
                }
            } catch (IOException e) {
               e.printStackTrace();
            }
            return false;
        }

        /**
         * writeUTF throws when a string encodes to more than 65535 bytes; that IOException is
         * caught and false is returned.
         */
        @Override
        public boolean zSerialize(DataOutputStream outstream) {
            // A null array is written as count 0 with no records after it.
            int cnt = 0;
            if(mItems != null)
            {
                cnt = mItems.length;
            }
            try {
                outstream.writeInt(cnt);
                if(cnt >0)
                {
                    for(zMessage it : mItems)
                    {
                        outstream.writeInt(it.zId);
                        outstream.writeUTF(it.zReceiver);
                        outstream.writeUTF(it.zSender);
                        outstream.writeInt(it.zReplyId);
                        outstream.writeUTF(it.zDate);
                        outstream.writeUTF(it.zMessage);
                    }
                }
                // True only when the count and every record were written without an IOException.
                return true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 返回部分
     */
    final class sResponse extends zResponse
    {
        /**
         * Same role and layout as in sRequest, but for the reply direction.
         */
        private volatile zMessage[] mItems = null;
        /**
         * Same layout and fallbacks as sRequest.zDeserialize; it fills the response array.
         */
        @Override
        public boolean zDeserialize(DataInputStream instream) {
            try {
                int cnt = instream.readInt();
                if( cnt <= 0)
                {
                    mItems = null;
                }
                else
                {
                    mItems = new zMessage[cnt];
                    for(int i =0;i < cnt;i++)
                    {
                        int id = instream.readInt();
                        String receiver = instream.readUTF();
                        String sender = instream.readUTF();
                        int reid = instream.readInt();
                        String date = instream.readUTF();
                        SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dat;
                        try {
                            dat = tempDate.parse(date);
                        } catch (ParseException e) {
                            dat = new Date();
                            e.printStackTrace();
                        }
                        String message = instream.readUTF();
                        mItems[i] = new zMessage(id,receiver,sender,reid,dat,message);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Same layout as sRequest.zSerialize; a null array is written as count 0.
         */
        @Override
        public boolean zSerialize(DataOutputStream outstream) {
            int cnt = 0;
            if(mItems != null)
            {
                cnt = mItems.length;
            }
            try {
                outstream.writeInt(cnt);
                if(cnt >0)
                {
                    for(zMessage it : mItems)
                    {
                        outstream.writeInt(it.zId);
                        outstream.writeUTF(it.zReceiver);
                        outstream.writeUTF(it.zSender);
                        outstream.writeInt(it.zReplyId);
                        outstream.writeUTF(it.zDate);
                        outstream.writeUTF(it.zMessage);
                    }
                }
                return true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return false;
        }
    }
}
