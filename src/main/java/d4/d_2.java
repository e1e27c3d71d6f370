/*
 * Exposes a g_2 through e and takes one result object through g.
 */
package d4;

public interface d_2 {
    g_2 e();

    void g(Object result);
}
