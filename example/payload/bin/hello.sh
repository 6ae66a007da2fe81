#!/bin/sh
echo "Hello from the SWINS example product"
