/*
 * Stand-in for the host platform: the plain form view the runner hands to a form-side method. It
 * keeps its page cache, the controls it holds, the views updated, the pages already open and the
 * forms asked to show; the runner fills it from the call's JSON argument and prints it after.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.annotation.JSONField;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class FormView implements IFormView {

    /** The page cache: a plain map of strings. */
    public static class PageCache implements IPageCache {
        private final Map<String, String> values;

        PageCache(Map<String, String> values) {
            this.values = values;
        }

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }

    private String pageId = "root";
    private Map<String, String> pageCache = new LinkedHashMap<>();
    private List<String> controls = new ArrayList<>();
    private List<String> openPages = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<BaseShowParameter> shownForms = new ArrayList<>();
    private final List<String> activatedPages = new ArrayList<>();

    @Override
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Map<String, String> getPageCacheValues() {
        return pageCache;
    }

    public void setPageCache(Map<String, String> pageCache) {
        this.pageCache = new LinkedHashMap<>(pageCache);
    }

    public List<String> getControls() {
        return controls;
    }

    public void setControls(List<String> controls) {
        this.controls = controls;
    }

    public List<String> getOpenPages() {
        return openPages;
    }

    public void setOpenPages(List<String> openPages) {
        this.openPages = openPages;
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    public List<BaseShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getActivatedPages() {
        return activatedPages;
    }

    @Override
    @JSONField(serialize = false)
    public IPageCache getPageCache() {
        return new PageCache(pageCache);
    }

    @Override
    public <T> T getService(Class<T> type) {
        // Only IPageCache is served; any other service type gives null, where the platform's view
        // also hands out other services.
        return type == IPageCache.class ? type.cast(getPageCache()) : null;
    }

    @Override
    public Object getControl(String key) {
        // Returns the key string itself when it is listed in controls, and null otherwise, instead
        // of the control object the platform's view returns.
        return controls.contains(key) ? key : null;
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // A listed page comes back as a new view holding only its page id, with an empty cache and
        // no controls, not the view already open that the platform returns.
        if (!openPages.contains(pageId)) {
            return null;
        }
        FormView page = new FormView();
        page.pageId = pageId;
        return page;
    }

    @Override
    public void showForm(BaseShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void activate() {
    }

    @Override
    public void sendFormAction(IFormView view) {
        activatedPages.add(view.getPageId());
    }
}
