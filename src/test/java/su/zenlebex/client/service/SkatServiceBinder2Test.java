/*
 * Checks that Order, Profile and an order offer cross the Binder proxy path with nothing lost.
 * forwarder wraps a stub in a plain Binder with no local interface, so asInterface returns the
 * proxy, which writes every call into a Parcel for the stub to read back. concrete builds a
 * subclass of an abstract stub at run time, so only the methods the tests use need bodies.
 * Comparing toJson output before and after the crossing catches fields the parcel code drops.
 */
package su.zenlebex.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.model.Profile;

@RunWith(RobolectricTestRunner.class)
public class SkatServiceBinder2Test {

    /**
     * Service side: keeps the order it is given and returns it and the profiles.
     */
    public abstract static class EchoStub extends SkatServiceBinder2.SkatServiceStub {
        Order order;
        List<Profile> profiles;

        @Override
        public void setCurrentOrder(Order order) {
            this.order = order;
        }

        @Override
        public Order getCurrentOrder() {
            return order;
        }

        @Override
        public List<Profile> getProfiles() {
            return profiles;
        }
    }

    @Test
    public void orderAndProfilesCrossTheBinderIntact() throws Exception {
        EchoStub stub = concrete(EchoStub.class);
        // A plain Binder has no owner, so queryLocalInterface gives null and asInterface returns
        // the parcelling proxy instead of the stub itself.
        SkatServiceBinder2 proxy = SkatServiceBinder2.SkatServiceStub.asInterface(forwarder(stub));
        Order order = new Order("{\"id\":42,\"attributes\":{\"status\":2,\"note\":\"gate 3\","
                + "\"from\":{\"street\":\"Lenina\",\"house\":\"5\",\"latitude\":55.1,\"longitude\":37.2},"
                + "\"to\":{\"street\":\"Mira\",\"house\":\"12\"},\"waypoints\":[{\"street\":\"Gagarina\"}],"
                + "\"extras\":[{\"extraId\":3,\"name\":\"Child seat\",\"count\":1,\"price\":\"50\"}],"
                + "\"markup\":{\"night\":{\"amount\":\"30\",\"percent\":\"0\"}},"
                + "\"discount\":{\"bonus\":{\"amount\":\"0\",\"percent\":\"10\"}}}}");
        String sent = order.toJson().toString();

        proxy.setCurrentOrder(order);
        // A distinct object shows that the stub received an order rebuilt from the parcel, not the
        // caller's reference.
        assertNotSame(order, stub.order);
        assertEquals(sent, stub.order.toJson().toString());
        Order back = proxy.getCurrentOrder();
        assertEquals(sent, back.toJson().toString());
        // The cast shows that waypoints come back as Place objects, not as raw maps or JSON.
        assertEquals("Gagarina", ((Place) back.getWaypoints().get(0)).getStreet());
        // The JSON has one extra (Child seat), one markup (night) and one discount (bonus), so
        // each list must hold exactly one entry.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(back.getExtras().size(), back.getMarkups().size(),
                back.getDiscounts().size()));

        // Only the second profile has a distance, so a missing optional field is also compared
        // after crossing.
        stub.profiles = Arrays.asList(new Profile("{\"id\":1,\"city\":{\"name\":\"Tver\",\"latitude\":56.8,\"longitude\":35.9}}"),
                new Profile("{\"id\":2,\"distance\":4.5,\"city\":{\"name\":\"Klin\",\"latitude\":56.3,\"longitude\":36.7}}"));
        List<Profile> profiles = proxy.getProfiles();
        assertEquals(2, profiles.size());
        for (int i = 0; i < 2; i++) {
            // Comparing by index also checks that the list order survives the parcel.
            assertEquals(stub.profiles.get(i).toJson().toString(), profiles.get(i).toJson().toString());
        }
    }

    /**
     * Client side of an order offer: keeps what the service sent.
     */
    public abstract static class OfferStub extends StatusCallback.Stub {
        Order order;
        int type;
        long timeout;

        @Override
        public void onOrderAccepted(Order order, int type, long timeout) {
            this.order = order;
            this.type = type;
            this.timeout = timeout;
        }
    }

    @Test
    public void statusCallbackProxyDeliversTheOffer() throws Exception {
        OfferStub client = concrete(OfferStub.class);
        StatusCallback.Stub.asInterface(forwarder(client)).onOrderAccepted(new Order("{\"id\":7,\"attributes\":{}}"), 2, 90000L);
        // The list compares Integer 7, Integer 2 and Long 90000, so getId must give an Integer and
        // the timeout must come back as a long.
        assertEquals(Arrays.asList(7, 2, 90000L), Arrays.asList(client.order.getId(), client.type, client.timeout));
    }

    /**
     * A binder with no local interface that hands each call to the target: asInterface gives the
     * proxy, which parcels every call.
     */
    static Binder forwarder(Binder target) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Binder.transact on a local object calls the target's onTransact directly with
                // the same parcels, so the call completes on the test thread.
                return target.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * A concrete subclass made at run time: the JVM loads it although the methods no test calls
     * stay abstract.
     */
    static <T> T concrete(Class<T> base) throws Exception {
        // The new class is named parent + "Impl" in the same package as the stub, which
        // defineClass below requires.
        String parent = Type.getInternalName(base);
        ClassWriter writer = new ClassWriter(0);
        // This emits a Java 17 class file that is public, extends the stub and implements no
        // interfaces.
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, parent + "Impl", null, parent, null);
        // The only method is a no-argument constructor that calls super(). Abstract methods stay
        // unimplemented, and calling one raises AbstractMethodError.
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, parent, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        // ClassWriter(0) computes no frame sizes, so this gives a stack depth of 1 and 1 local,
        // both for "this".
        init.visitMaxs(1, 1);
        writer.visitEnd();
        // Lookup.defineClass loads the bytes with this test class's loader and package, which lets
        // the subclass extend the nested stubs.
        return base.cast(MethodHandles.lookup().defineClass(writer.toByteArray()).getDeclaredConstructor().newInstance());
    }
}
