/* Stand-in for the host platform's BasedataEntityType: the type of a base-data entity (the library only names the class). */
package kd.bos.entity;

public class BasedataEntityType {
}
