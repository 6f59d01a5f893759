/*
 * Serves static files from ./web at the root context, with index.html as the welcome page.
 */
package com.jaltatia.hipap.server.backend.webhandler.misc;

import org.eclipse.jetty.webapp.WebAppContext;

public class IndexHandler extends WebAppContext
{
    public IndexHandler()
    {
        // 定义欢迎页面
    	String[] welcomeFiles=new String[]{"index.html"};
        setWelcomeFiles(welcomeFiles);
        
        // 定义返回资源的根路径
    	setResourceBase("./web");
        setContextPath("/");
    }
}
