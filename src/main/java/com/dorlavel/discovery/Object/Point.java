/*
 * Plain holder for an integer X and Y coordinate pair.
 */
package com.dorlavel.discovery.Object;

public class Point {
    public Point(){
    }

    public int X;
    public int Y;
}
