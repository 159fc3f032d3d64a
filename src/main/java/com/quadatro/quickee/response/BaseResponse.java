/*
 * A serializable JAXB root holding a ResponseStatus and an entity of type T, both null until set.
 */
package com.quadatro.quickee.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of every answer: a status and, where there is one, the entity.
 */
@XmlRootElement
public class BaseResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private ResponseStatus status;
    private T entity;

    /**
     * Needed by JAXB and by PgpParamsDecryptor, which builds responses through
     * getDeclaredConstructor().newInstance().
     */
    public BaseResponse() {
    }

    /**
     * Builds the status from the code and description; the entity stays null.
     */
    public BaseResponse(int code, String description) {
        this.status = new ResponseStatus(code, description);
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }
}
