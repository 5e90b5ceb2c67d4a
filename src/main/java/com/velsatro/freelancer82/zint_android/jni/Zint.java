/*
 * Declares the native entry points of the zint-jni library as static methods keyed by an int
 * handle, which create returns and delete frees. The setters store symbol options on that handle,
 * encode or hexencode build the symbol, and print writes it to the path set through setOutfile.
 * After a nonzero return code, getErrtxt reads the matching message.
 */
package com.velsatro.freelancer82.zint_android.jni;

class Zint {

    static native void setSymbology(int handle,int symbology);

    static native void setHeight(int handle,int value);

    static native void setWhitespace_width(int handle,int value);

    static native void setBorder_width(int handle,int value);

    static native void setOutput_options(int handle,int value);

    static native void setFgcolour(int handle,String value);

    static native void setBgcolour(int handle,String value);

    static native void setOutfile(int handle,String value);

    static native void setScale(int handle,float value);

    static native void setOption_1(int handle,int value);

    static native void setOption_2(int handle,int value);

    static native void setOption_3(int handle,int value);

    static native void setShow_hrt(int handle,int value);

    static native void setInput_mode(int handle,int value);

    static native void setText(int handle,String value);

    static native void setPrimary(int handle,String value);

    static native String getErrtxt(int handle);

    static native int create();

    static native void clear(int handle);

    static native void delete(int handle);

    static native int encode(int handle,String text);


    static native int hexencode(int handle,byte[] text);

    static native int print(int handle,int outputType);

    static {
        // Runs once, when the class is first initialized, so the library is loaded before any
        // native method can be called.
        System.loadLibrary("zint-jni");
    }
}
