/*
 * Stand-in for the host's PictureProp.
 */
package kd.bos.entity.property;

/**
 * PictureProp
 */
public class PictureProp {
}
