package com.belvenix.servlet;

public class ProjectLoaderServlet extends BaseServlet {
}
