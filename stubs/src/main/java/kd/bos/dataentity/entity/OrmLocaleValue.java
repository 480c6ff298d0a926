/* Stand-in for the host's stored multi-language value. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
