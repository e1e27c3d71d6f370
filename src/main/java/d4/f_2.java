/*
 * Wraps the function, receiver and completion into a continuation through e4.b_2, then passes
 * k_2.a of a4.p_2.a to its g once.
 */
package d4;

import a4.k_2;

import l4.p_2;

import m4.i_2;

public abstract class f_2 {
   public static final void a(p_2 function, Object receiver, d_2 completion) {
      i_2.e(function, "<this>");
      i_2.e(completion, "completion");
      d_2 continuation = e4.b_2.b(e4.b_2.a(function, receiver, completion));
      k_2.a_2 companion = k_2.c;
      continuation.g(k_2.a(a4.p_2.a));
   }
}
