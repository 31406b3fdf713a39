// Stand-in of the host platform: a data entity with a type and a primary key.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityBase {

    DynamicObjectType getDataEntityType();

    Object getPkValue();
}
