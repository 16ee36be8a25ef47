package com.belvenix.servlet;

public class RESTHandler extends BaseServlet {
}
