package com.evrebex.liblink.model;

import java.util.HashMap;

/**
 * A policy message: type (the act number), command, its other keys as params, and the id of the
 * file it carries, if any.
 */
public class PolicyMessage {

    private int type;
    private int command;
    private HashMap<String, Object> params = new HashMap<>();
    private String fileId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
