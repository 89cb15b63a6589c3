/** Stand-in for the in-house JSF 1.x RPC library: a message codec built on Java serialization. Only what the evlerix plug-ins call, plus what a call needs to run in-process. */
package com.jd.jsf.gd.protocol;

import com.jd.jsf.gd.msg.Invocation;
import com.jd.jsf.gd.msg.RequestMessage;
import com.jd.jsf.gd.msg.ResponseMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a message as a type byte followed by its fields, each with Java serialization: for a
 * request the invocation's interface, alias, method, argument types, arguments and attachments;
 * for a response its value and exception. Arguments, attachments and values must be
 * serializable.
 */
public class JavaSerializationProtocol implements Protocol {

    private static final byte REQUEST = 1;
    private static final byte RESPONSE = 2;

    @Override
    public byte[] encode(Object message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        if (message instanceof RequestMessage) {
            Invocation invocation = ((RequestMessage) message).getInvocationBody();
            out.writeByte(REQUEST);
            out.writeObject(invocation.getClazzName());
            out.writeObject(invocation.getAlias());
            out.writeObject(invocation.getMethodName());
            out.writeObject(invocation.getArgClasses());
            out.writeObject(invocation.getArgs());
            out.writeObject(new HashMap<String, Object>(invocation.getAttachments()));
        } else if (message instanceof ResponseMessage) {
            ResponseMessage response = (ResponseMessage) message;
            out.writeByte(RESPONSE);
            out.writeObject(response.getResponse());
            out.writeObject(response.getException());
        } else {
            throw new IOException("not a JSF message: " + message);
        }
        out.close();
        return bytes.toByteArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object decode(byte[] data) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            byte type = in.readByte();
            if (type == REQUEST) {
                Invocation invocation = new Invocation((String) in.readObject(), (String) in.readObject(),
                        (String) in.readObject(), (Class<?>[]) in.readObject(), (Object[]) in.readObject());
                invocation.getAttachments().putAll((Map<String, Object>) in.readObject());
                return invocation;
            }
            if (type == RESPONSE) {
                ResponseMessage response = new ResponseMessage();
                response.setResponse(in.readObject());
                response.setException((Throwable) in.readObject());
                return response;
            }
            throw new IOException("unknown JSF message type " + type);
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
