package com.belvenix.servlet;

public class HttpProxyServlet extends BaseServlet {
}
