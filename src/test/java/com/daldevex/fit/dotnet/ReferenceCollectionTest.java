/*
 * Checks that ReferenceCollection is a live view of the Stack it wraps, not a snapshot: pushes and
 * pops show in its size, indexing and iteration. The second test writes a Holder with Kryo, reads
 * it back, and checks that the copy's view still follows the copy's stack.
 */
package com.daldevex.fit.dotnet;

import static org.junit.Assert.assertEquals;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/** InspectionCriteria.Zones must keep following its zone stack, also after a Kryo round trip. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReferenceCollectionTest {

    /** Holds a list and a view of it, as InspectionCriteria does. */
    static class Holder {
        Stack<String> items = new Stack<String>();
        /**
         * Built from the items field, so the view and the field point at one stack; the Kryo test
         * checks that this link is kept in the copy.
         */
        final ReferenceCollection<String> view = new ReferenceCollection<String>(items);
    }

    private static List<String> iterate(ReferenceCollection<String> view) {
        List<String> seen = new ArrayList<String>();
        // Uses the view's own iterator, so the test sees what a for-each caller sees.
        for (String s : view) seen.add(s);
        return seen;
    }

    @Test
    public void followsPushesAndPopsOfItsList() {
        Holder h = new Holder();
        h.items.push("a");
        h.items.push("b");
        assertEquals(2, h.view.size());
        // Index 1 is the second push, so get follows push order from the bottom of the stack.
        assertEquals("b", h.view.get(1));
        h.items.pop();
        assertEquals(java.util.Arrays.asList("a"), iterate(h.view));
    }

    @Test
    public void staysBoundToTheListAfterKryoRoundTrip() {
        Holder h = new Holder();
        h.items.push("a");
        Kryo kryo = new Kryo();
        kryo.register(ReferenceCollection.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Output out = new Output(bytes);
        kryo.writeObject(out, h);
        out.close();

        Holder copy = kryo.readObject(new Input(bytes.toByteArray()), Holder.class);
        copy.items.push("b");
        // "a" comes from the serialized state and "b" was pushed only onto the copy's stack, yet
        // both appear through the copy's view.
        assertEquals(java.util.Arrays.asList("a", "b"), iterate(copy.view));
    }
}
