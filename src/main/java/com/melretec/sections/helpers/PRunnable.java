/*
 * Runnable base holding one Object, stored by setParam, for subclasses' run to read.
 */
package com.melretec.sections.helpers;

public abstract class PRunnable implements Runnable {
    protected Object param;
    public void setParam(Object o)
    {
        this.param = o;
    }
}
