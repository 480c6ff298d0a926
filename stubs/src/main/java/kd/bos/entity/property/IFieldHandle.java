/* Stand-in for the host's field handle: a field that supplies its own list column. */
package kd.bos.entity.property;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;

public interface IFieldHandle {
    AbstractColumnDesc getListColumnDesc(ListField listField);
}
