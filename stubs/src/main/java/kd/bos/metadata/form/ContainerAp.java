/* Stand-in for the host's container layout metadata: the layouts inside it. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class ContainerAp<T extends Control> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        Control control = new Control();
        control.setKey(getKey());
        return (T) control;
    }
}
