/*
 * A singleton context that holds nothing. c finds no element, D returns the context itself, P
 * returns the given context unchanged, and f returns initial without calling operation.
 */
package d4;

import java.io.Serializable;

import l4.p_2;

import m4.i_2;

/**
 * Empty coroutine context
 */
public final class h_2 implements g_2, Serializable {
   public static final h_2 c = new h_2();

   /**
    * Private, so c is the only instance.
    */
   private h_2() {}

   @Override
   public g_2 D(g_2.c_2 key) {
      i_2.e(key, "key");
      return this;
   }

   @Override
   public g_2 P(g_2 context) {
      i_2.e(context, "context");
      return context;
   }

   @Override
   public g_2.b_2 c(g_2.c_2 key) {
      i_2.e(key, "key");
      return null;
   }

   @Override
   public Object f(Object initial, p_2 operation) {
      i_2.e(operation, "operation");
      return initial;
   }

   @Override
   public int hashCode() {
      // A constant hash suits the single instance.
      return 0;
   }

   @Override
   public String toString() {
      return "EmptyCoroutineContext";
   }
}
