/* Stand-in for the host platform: a form's view; the runner hands in kd.bos.host.FormView. */
package kd.bos.form;

import kd.bos.base.BaseShowParameter;

public interface IFormView {

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    Object getControl(String key);

    void updateView(String key);

    String getPageId();

    IFormView getViewNoPlugin(String pageId);

    void showForm(BaseShowParameter parameter);

    void activate();

    void sendFormAction(IFormView view);
}
