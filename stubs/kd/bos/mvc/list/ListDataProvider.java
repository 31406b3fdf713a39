// Stand-in of the host platform: provider of the rows of a list.
package kd.bos.mvc.list;

public class ListDataProvider {
}
