/* Stand-in for the host's multi-language property contract. */
package kd.bos.dataentity.metadata;

public interface ILocaleProperty extends IDataEntityProperty {
    /** Sets the text of the current language. */
    void setGlangValue(Object dataEntity, Object value);
}
