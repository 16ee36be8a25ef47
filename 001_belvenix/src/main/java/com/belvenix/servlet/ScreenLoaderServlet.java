package com.belvenix.servlet;

public class ScreenLoaderServlet extends BaseServlet {
}
