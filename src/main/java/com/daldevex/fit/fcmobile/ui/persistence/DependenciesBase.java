/*
 * Carries a serializable object's public fields across serialization by parking them in the
 * in-memory TempRefs map, so the stream itself holds only a random per-instance uid. writeObject
 * stores each public field declared on the runtime class. readObject reads the uid back and takes
 * each field out again, so a restore works only in the process that did the save.
 */
package com.daldevex.fit.fcmobile.ui.persistence;

import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Random;

public class DependenciesBase implements Serializable {

    private static Random _Random = new Random();

    transient private IExceptionHandler _exceptionHandler = ExceptionHandler.getInstance();

    private int _uid;

    public DependenciesBase() {
        _uid = _Random.nextInt();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(_uid);
        // Public fields are parked in TempRefs under a key derived from the field name and the uid
        for (Field field : this.getClass().getDeclaredFields()) {
            if ((field.getModifiers() & Modifier.PUBLIC) != 0) {
                try {
                    // XOR-ing the name hash with the uid lets instances with different uids store
                    // the same field name under different keys.
                    int key = field.getName().hashCode() ^ _uid;
                    Object value = field.get(this);
                    TempRefs.put(key, value);
                } catch (Exception ex) {
                    _exceptionHandler.post(new ExceptionEventArgs(ex));
                }
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        // Transient fields are not initialized on deserialization
        _exceptionHandler = ExceptionHandler.getInstance();

        // The uid has to be read first, because every key in the loop is rebuilt from it.
        _uid = in.readInt();

        for (Field field : this.getClass().getDeclaredFields()) {
            if ((field.getModifiers() & Modifier.PUBLIC) != 0) {
                try {
                    int key = field.getName().hashCode() ^ _uid;
                    // TempRefs.get also removes the entry, so restoring the same stream a second
                    // time finds nothing and sets the field to null.
                    Object value = TempRefs.get(key);
                    field.set(this, value);
                } catch (Exception ex) {
                    _exceptionHandler.post(new ExceptionEventArgs(ex));
                }
            }
        }
    }
}
