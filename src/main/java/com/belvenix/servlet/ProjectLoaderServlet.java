package com.belvenix.servlet;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.DeclarativeSecurity;
import com.belvenix.js.JSTranslater;
import com.belvenix.store.DataStructCache;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Answers a project ("name.proj.xml" of project.ui, naming datasources and screens) as
 * JavaScript: its DataSources as DataSourceLoader writes them, then its screens.
 */
public class ProjectLoaderServlet extends ScreenLoaderServlet {

    @Override
    protected void writeJS(HttpServletRequest request, Writer js) throws Exception {
        String name = request.getParameter("projectName");
        String path = DataStructCache.getInstanceFile(name, "ui", "proj");
        // A null path means no project file with this name exists.
        if (path == null) throw new Exception("Project '" + name + "' not found");
        Map project = (Map) DataStructCache.loadInstance(path, name, "proj");
        for (Object id : names(project.get("datasources"))) {
            DataSource ds = DataSourceManager.getDataSource(String.valueOf(id));
            if (ds == null) throw new Exception("DataSource '" + id + "' of project '" + name + "' not found");
            // Server-only DataSources are left out of the JavaScript entirely.
            if (ds.isServerOnly()) continue;
            ds._cloneConfigForSecurityAnnotations();
            // Field security annotations depend on the current request.
            DeclarativeSecurity.annotateDataSourceFields(ds, request);
            JSTranslater.get().toJS(ds, js);
            DataSourceManager.free(ds);
        }
        // Screens are written only after all DataSources, and in the order the project lists them.
        for (Object screen : names(project.get("screens"))) writeScreen(String.valueOf(screen), js);
    }

    /** A list of one element is read from the XML as a map holding that element. */
    private static Collection<?> names(Object list) {
        // Null or any other type gives an empty collection, so a project without datasources or
        // screens writes nothing for them.
        if (list instanceof Map) return ((Map<?, ?>) list).values();
        return list instanceof List ? (List<?>) list : List.of();
    }
}
