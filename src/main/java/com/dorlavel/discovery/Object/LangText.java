/*
 * Holds one text in two variants, the tw and en strings.
 */
package com.dorlavel.discovery.Object;

public class LangText {
    public String tw;
    public String en;
}
