/*
 * Base for a context element that keeps its key and passes lookup, removal, combining and folding
 * to the default helpers in g_2.b_2.a_2, with itself as the element.
 */
package d4;

import l4.p_2;

import m4.i_2;

public abstract class a_2 implements g_2.b_2 {
   /**
    * Fixed at construction and returned by getKey.
    */
   private final g_2.c_2 key;

   public a_2(g_2.c_2 key) {
      i_2.e(key, "key");
      this.key = key;
   }

   @Override
   public g_2 D(g_2.c_2 key) {
      return g_2.b_2.a_2.c(this, key);
   }

   @Override
   public g_2 P(g_2 context) {
      return g_2.b_2.a_2.d(this, context);
   }

   @Override
   public g_2.b_2 c(g_2.c_2 key) {
      return g_2.b_2.a_2.b(this, key);
   }

   @Override
   public Object f(Object initial, p_2 operation) {
      return g_2.b_2.a_2.a(this, initial, operation);
   }

   @Override
   public g_2.c_2 getKey() {
      return this.key;
   }
}
