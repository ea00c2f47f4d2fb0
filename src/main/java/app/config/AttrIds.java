/*
 * Holds four fixed int arrays; attrsB, attrsC and attrsD each hold only the last value of attrsA.
 */
package app.config;

public final class AttrIds {

    public static final int[] attrsA = {16843106, 16843107, 16843108, 2130968794, 2130968982};

    public static final int[] attrsB = {2130968794};

    public static final int[] attrsC = {2130968794};

    public static final int[] attrsD = {2130968794};

}
