/*
 * A call-log entry recording the other party's number, the call length in seconds, the direction
 * and the time; every field is set in a constructor, and there are no setters, only getters.
 */
package com.brilaro.twicall.model;

import com.brilaro.twicall.Direction;

import java.util.Date;

public class History {

    private long id;
    private String phone;
    private int seconds;
    private Direction direction;
    private Date date;

    public History(long id, String phone, int seconds, Direction direction, Date date) {
        this.id = id;
        this.phone = phone;
        this.seconds = seconds;
        this.direction = direction;
        this.date = date;
    }

    public History(String phone, int seconds, Direction direction, Date date) {
        // The id is the date's epoch milliseconds, so entries built for the same millisecond share
        // an id, and a null date throws here.
        this.id = date.getTime();
        this.phone = phone;
        this.seconds = seconds;
        this.direction = direction;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public int getSeconds() {
        return seconds;
    }

    public Direction getDirection() {
        return direction;
    }

    public Date getDate() {
        return date;
    }
}
