/*
 * A key that can stand for a base key: a matches either this key or the stored base key, and b
 * narrows an element through the safeCast function.
 */
package d4;

import l4.l_2;

import m4.i_2;

public abstract class b_2 implements g_2.c_2 {
   private final l_2 safeCast;
   private final g_2.c_2 baseKey;

   public b_2(g_2.c_2 baseKey, l_2 safeCast) {
      i_2.e(baseKey, "baseKey");
      i_2.e(safeCast, "safeCast");
      this.safeCast = safeCast;
      // Unwraps a nested b_2 so that baseKey always points at the root key.
      this.baseKey = baseKey instanceof b_2 ? ((b_2) baseKey).baseKey : baseKey;
   }

   public final boolean a(g_2.c_2 key) {
      i_2.e(key, "key");
      return key == this || this.baseKey == key;
   }

   public final g_2.b_2 b(g_2.b_2 element) {
      i_2.e(element, "element");
      return (g_2.b_2) this.safeCast.c(element);
   }
}
