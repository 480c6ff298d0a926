/* Stand-in for the host's picture field: the stored image path. */
package kd.bos.entity.property;

public class PictureProp extends TextProp {
    public PictureProp(String name) {
        super(name);
    }
}
