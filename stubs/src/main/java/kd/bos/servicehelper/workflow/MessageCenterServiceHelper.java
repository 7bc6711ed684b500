package kd.bos.servicehelper.workflow;

import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.stub.Database;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Stand-in for the Cosmic platform's message center: each message sent is a row of t_stub_message (receivers sorted, comma separated). */
public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        long id = DB.genLongId("t_stub_message");
        String receivers = message.getUserIds() == null ? "" : String.join(",", new TreeSet<>(message.getUserIds()).stream().map(String::valueOf).toList());
        Database.execute("INSERT INTO t_stub_message (fid, ftype, ftitle, fcontent, ftag, freceivers, fchannels, fcreatetime) VALUES (?,?,?,?,?,?,?,?)",
                Arrays.asList(id, message.getType(), message.getTitle(), message.getContent(), message.getTag(), receivers, message.getNotifyType(), new Date()));
        return id;
    }
}
