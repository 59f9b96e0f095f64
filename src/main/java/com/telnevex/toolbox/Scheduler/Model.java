/*
 * Holds the fields of one saved schedule: target name and id, text, time, date, repeat, type and
 * status.
 */
package com.telnevex.toolbox.Scheduler;

public class Model {

    String type;
    String person;
    String msg;
    String time;
    String date;
    String repeat;
    String id;
    String status;
    String toId;

    /**
     * The parameter order follows the tag order that write stores: id, type, status, message,
     * name, time, date, repeat, toId.
     */
    public Model(String id,
                 String type,
                 String status,
                 String person,
                 String msg,
                 String time,
                 String date,
                 String repeat,
                 String toId){
        this.type=type;
        this.person=person;
        this.msg=msg;
        this.time=time;
        this.date=date;
        this.repeat=repeat;
        this.id=id;
        this.status=status;
        this.toId=toId;
    }
}
