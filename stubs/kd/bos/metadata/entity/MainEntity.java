/* Stand-in for the host platform's MainEntity: the root entity of an entity's metadata. */
package kd.bos.metadata.entity;

public class MainEntity {
}
