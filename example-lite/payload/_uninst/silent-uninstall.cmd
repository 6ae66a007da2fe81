@echo off
rem Removes the Swift Token Client without questions.
"%~dp0uninstall.exe" -silent
