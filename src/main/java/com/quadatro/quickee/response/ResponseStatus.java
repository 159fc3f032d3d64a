/*
 * A plain serializable holder of an Integer code, which may be null, and a description, with a
 * no-argument constructor for reflective creation.
 */
package com.quadatro.quickee.response;

import java.io.Serializable;

/**
 * A response code and its description.
 */
public class ResponseStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer code;
    private String description;

    public ResponseStatus() {
    }

    /**
     * BaseResponse passes an int here, which is boxed to Integer.
     */
    public ResponseStatus(Integer code, String description) {
        this.code = code;
        this.description = description;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
