/* Stand-in for the host's location field: longitude, latitude and address kept in three properties. */
package kd.bos.entity.property;

public class GeoPointProp extends FieldProp {
    private final DecimalProp longitudeProp;
    private final DecimalProp latitudeProp;
    private final TextProp addressProp;

    public GeoPointProp(String name) {
        super(name, String.class, null);
        longitudeProp = new DecimalProp(name + "_lng");
        latitudeProp = new DecimalProp(name + "_lat");
        addressProp = new TextProp(name + "_address");
    }

    public DecimalProp getLongitudeProp() {
        return longitudeProp;
    }

    public DecimalProp getLatitudeProp() {
        return latitudeProp;
    }

    public TextProp getAddressProp() {
        return addressProp;
    }
}
