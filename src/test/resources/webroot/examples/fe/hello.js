var a = 1;
//>FEStrip
secret();
//<FEStrip
var b = 2;
