/* Stand-in for the host's IFormView. */
package kd.bos.form;

public interface IFormView {
}
