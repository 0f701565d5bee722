// Stand-in for the cube-views "load more" container type (not the library): what LoadMoreHandler is handed.
package in.srain.cube.views.loadmore;

public interface LoadMoreContainer {
}
