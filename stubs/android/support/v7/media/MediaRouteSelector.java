// Stand-in for android.support.v7.media.MediaRouteSelector (support library mediarouter-v7 28,
// not served by any registry): the set of control categories a route must support.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new MediaRouteSelector(Collections.<String>emptyList());

    private final List<String> mControlCategories;

    MediaRouteSelector(List<String> categories) {
        mControlCategories = Collections.unmodifiableList(new ArrayList<>(categories));
    }

    public List<String> getControlCategories() {
        return mControlCategories;
    }

    public boolean hasControlCategory(String category) {
        return category != null && mControlCategories.contains(category);
    }

    public boolean isEmpty() {
        return mControlCategories.isEmpty();
    }

    /** True when one of the given route categories is one of this selector's categories. */
    public boolean matchesControlFilters(Collection<String> routeCategories) {
        // This stub takes category strings. The library's matchesControlFilters takes a list of
        // IntentFilters and matches when a filter has one of the selector's categories.
        for (String category : routeCategories) {
            if (hasControlCategory(category)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector
                && mControlCategories.equals(((MediaRouteSelector) o).mControlCategories);
    }

    @Override
    public int hashCode() {
        return mControlCategories.hashCode();
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{ controlCategories=" + mControlCategories + " }";
    }

    public static final class Builder {
        private final List<String> mCategories = new ArrayList<>();

        public Builder() {
        }

        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!mCategories.contains(category)) {
                mCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return mCategories.isEmpty() ? EMPTY : new MediaRouteSelector(mCategories);
        }
    }
}
