Felix utiekol z cely. Zbieraj mince, najdi vidly a dojdi k vychodu. Hore skaces, doprava a dolava chodis. 
 Vela stastia!