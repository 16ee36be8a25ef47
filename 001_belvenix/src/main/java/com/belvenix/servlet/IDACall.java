package com.belvenix.servlet;

public class IDACall extends BaseServlet {
}
